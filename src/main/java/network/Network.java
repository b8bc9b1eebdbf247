/*
 * Holds the topology: each device's neighbour devices, and each device-interface name mapped to
 * the interface at the link's other end.
 */
package network;

import java.util.HashMap;
import java.util.HashSet;

public class Network {
    public final HashMap<String,HashSet<String>> deviceGraph;
    public final HashMap<String,String> interfaceEdge;

    public Network(){
        deviceGraph = new HashMap<>();
        interfaceEdge = new HashMap<>();
    }
}
