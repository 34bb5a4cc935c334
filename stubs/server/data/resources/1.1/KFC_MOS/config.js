var config = {
"protocol":"http","server":"${server}","port":"${port}","virtualDirectory":"${virtualDirectory}",
"fetchMessageUrl":"http://${server}:${port}${virtualDirectory}/mas/mobile/fetchMessage",
"pushServer":"127.0.0.1","pushPort":"${pushPort}"
};
