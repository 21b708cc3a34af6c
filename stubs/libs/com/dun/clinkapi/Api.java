// Stand-in for the Dun connection library's Api: no tunnel is made, ports are returned unchanged.
package com.dun.clinkapi;

public class Api {

    public int start(String key) {
        return 0;
    }

    public int dunGetCurrentTCPPort(String host, int port) {
        return port;
    }
}
