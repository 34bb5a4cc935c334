var kfcConfig = {
"protocol":"http", "server":"127.0.0.1", "port":"@server.port@", "virtualDirectory":"/kfc",
"pushServer":"127.0.0.1", "pushPort":"@push.port@",
"fetchMessageUrl":"http://127.0.0.1:@server.port@/kfc/mas/mobile/fetchMessage"
};
