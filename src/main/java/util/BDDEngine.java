/*
 * Encodes IPv4 prefixes as BDD minterms and keeps a static table from BDD node ids to the prefix
 * strings each node covers, so results can be reported as prefixes. Union and split fill that
 * table for derived nodes, which inherit the prefixes of the nodes they come from.
 */
package util;

import java.util.ArrayList;
import java.util.HashMap;

import jdd.bdd.BDD;

public class BDDEngine {
    public static HashMap<Integer, ArrayList<String>> predicateToIps = new HashMap<>();

    static {
        // Node 1 is the JDD constant true, so it covers every address.
        predicateToIps.put(1, new ArrayList<String>(){{add("0.0.0.0/0");}});
    }

    public static void unionPredicateIps(int union, int p1, int p2){
        if(!predicateToIps.containsKey(union)){
            predicateToIps.put(union,new ArrayList<String>(){
                {
                    addAll(predicateToIps.get(p1));
                    addAll(predicateToIps.get(p2));
                }
            });
        }
    }

    public static void splitPredicateIps(int union, int p1, int p2){
        if(!predicateToIps.containsKey(p1)){
            // A split part with no entry yet shares the parent's list object, so it reports all of
            // the parent's prefixes.
            predicateToIps.put(p1, predicateToIps.get(union));
        }
        if(!predicateToIps.containsKey(p2)){
            predicateToIps.put(p2, predicateToIps.get(union));
        }
    }


    public static int encodeIpv4(BDD bdd, String ipWithMask){
        String ip = ipWithMask.split("/")[0];
        String mask = ipWithMask.split("/")[1];
        String[] octetArray = ip.split("\\.");

        StringBuilder binaryIp = new StringBuilder();

        for (String octetText : octetArray) {
            int octet = Integer.parseInt(octetText, 10);
            StringBuilder binaryOctet = new StringBuilder(Integer.toBinaryString(octet));

            if (binaryOctet.length() < 8) {
                while (binaryOctet.length() < 8) {
                    binaryOctet.insert(0, '0');
                }
            }
            binaryIp.append(binaryOctet);
        }

        String variableString = binaryIp.substring(0, Integer.parseInt(mask));

        for(int i = Integer.parseInt(mask); i <=32; i++) {
            variableString = variableString.concat("-");
        }

        // This overwrites any entry for the same node, including ones made by union or split.
        predicateToIps.put(bdd.minterm(variableString), new ArrayList<String>(){{add(ipWithMask);}});
        return bdd.ref(bdd.minterm(variableString));
    }
}
