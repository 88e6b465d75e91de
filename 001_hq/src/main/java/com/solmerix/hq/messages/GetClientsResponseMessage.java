/*
 * Service reply that holds a list of client entries, each pairing an IDE string with a process id
 * string.
 */
package com.solmerix.hq.messages;

import java.util.List;

public class GetClientsResponseMessage extends Message {

    public static final String ACTION = "getClientsResponse";
    public final List<ClientInfo> clientsInfo;

    /**
     * Plain holder with mutable public fields, unlike the final list field on the message itself.
     */
    public static class ClientInfo {
        public ClientInfo(String ide, String pid) {
            this.ide = ide;
            this.pid = pid;
        }
        public String ide;
        public String pid;
    }

    public GetClientsResponseMessage(List<ClientInfo> infos) {
        super(MessageType.service, ACTION);
        this.clientsInfo = infos;
    }

}
