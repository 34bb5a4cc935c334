package com.bellelor.kfcmos3.service;

interface IMobiletService {
	String mobiletMeta(String serverUrl, String request);
	int downloadMobiletDiff(String serverUrl, String request, String destDir);
	String downloadMobilet(String serverUrl, String request);
}
