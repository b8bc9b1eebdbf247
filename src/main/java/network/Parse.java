/*
 * Reads the network description from text files in the networkconfig folder under the working
 * directory: devices with their interfaces, links, reachability policies and forwarding rules.
 * configParse must run before topologyParse, since links are added to the deviceGraph entry each
 * device gets there. Prefixes in rules and policies become predicates through BDDEngine on the
 * shared BDD. ruleParse replaces the rule list on each call, while device and topology data are
 * kept.
 */
package network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import jdd.bdd.BDD;

import util.BDDEngine;

public class Parse {
    /**
     * Resolved once per object, relative to the working directory of the process.
     */
    private final String fileDir = System.getProperty("user.dir") + File.separator + "networkconfig";
    public HashSet<Device> devices;
    public ArrayList<Rule> rules;
    public Network network;
    public ArrayList<ReachabilityPolicy> reachabilityPolicies;
    private final BDD bdd;

    public Parse(BDD bdd) {
        this.bdd = bdd;
        this.devices = new HashSet<>();
        this.network = new Network();
    }

    /**
     * Expects a $devicename line followed by one interface line per interface; other lines are
     * skipped.
     */
    public void configParse() throws IOException {
        String configFile = "odlconfig.txt";
        File file = new File(fileDir + File.separator + configFile);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            System.out.println("<<<------ Parse config from " + configFile + "------>>>");
            String tempLine = reader.readLine();
            while (tempLine != null) {
                if (tempLine.startsWith("$devicename")) {
                    //这里名字就写死了
                    Device device = new Device(tempLine.substring(12, 17));
                    tempLine = reader.readLine();
                    while (tempLine != null && tempLine.startsWith("interface")) {
                        // Drops the first ten characters: the word interface and its separator.
                        device.interfaceSet.add(tempLine.substring(10));
                        tempLine = reader.readLine();
                    }
                    devices.add(device);
                    network.deviceGraph.put(device.name, new HashSet<>());
                    System.out.println(device);
                } else {
                    tempLine = reader.readLine();
                }
            }
        }
    }

    /**
     * Each line names two linked ends as device.interface, separated by one space. For "A.eth1
     * B.eth2", A-eth1 and B-eth2 map to each other and A and B become neighbours. For a device
     * configParse did not read, get returns null and add throws NullPointerException.
     */
    public void topologyParse() throws IOException {
        String topologyFile = "odltopo.txt";
        File file = new File(fileDir + File.separator + topologyFile);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            System.out.println("<<<------ Parse topology from " + topologyFile + "------>>>");
            String tempLine;
            String[] ends;
            String[] fromEnd;
            String[] toEnd;
            while ((tempLine = reader.readLine()) != null) {
                ends = tempLine.split(" ");
                fromEnd = ends[0].split("\\.");
                toEnd = ends[1].split("\\.");
                network.interfaceEdge.put(fromEnd[0] + "-" + fromEnd[1], toEnd[0] + "-" + toEnd[1]);
                network.interfaceEdge.put(toEnd[0] + "-" + toEnd[1], fromEnd[0] + "-" + fromEnd[1]);

                network.deviceGraph.get(fromEnd[0]).add(toEnd[0]);
                network.deviceGraph.get(toEnd[0]).add(fromEnd[0]);

                System.out.println(fromEnd[0] + "-" + fromEnd[1] + "<--->" + toEnd[0] + "-" + toEnd[1]);
            }
        }
    }

    /**
     * A line starting with $ opens a device block whose name runs from index 12 to the end of the
     * line. Each following line, up to the next $, holds a prefix and an interface separated by a
     * space. Every rule gets priority 1, and lines before the first header are skipped.
     */
    public void ruleParse() throws IOException {
        rules = new ArrayList<>();
        String ruleFile = "odlrule.txt";
        File file = new File(fileDir + File.separator + ruleFile);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            System.out.println("<<<------ Parse rule from " + ruleFile + "------>>>");
            String devName;
            String tempLine;
            String[] elements;
            tempLine = reader.readLine();
            while (tempLine != null) {
                if (tempLine.startsWith("$")) {
                    devName = tempLine.substring(12);
                    tempLine = reader.readLine();
                    while (tempLine != null && !tempLine.startsWith("$")) {
                        elements = tempLine.split(" ");
                        Rule tempRule = new Rule(bdd, devName, elements[0], elements[1], 1);
                        rules.add(tempRule);
                        System.out.println(tempRule);
                        tempLine = reader.readLine();
                    }
                } else tempLine = reader.readLine();
            }
        }
    }

    /**
     * After a reachability: header, each line holds a source, a destination and a comma-separated
     * list of prefixes, and yields one policy per prefix. Lines before any header are skipped,
     * because no case matches a judgeType of 0.
     */
    public void policyParse() throws IOException {
        reachabilityPolicies = new ArrayList<>();
        String policyFile = "policy.txt";
        File file = new File(fileDir + File.separator + policyFile);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            System.out.println("<<<------ Parse policy from " + policyFile + "------>>>");
            String tempLine;
            int judgeType = 0;
            tempLine = reader.readLine();
            while (tempLine != null) {
                if (tempLine.equals("reachability:")) {
                    judgeType = 1;
                    tempLine = reader.readLine();
                    // The header may be the last line, so the loop checks the next one before use.
                    continue;
                }

                switch (judgeType) {
                    case 1:
                        String[] elements = tempLine.split(" ");
                        String[] matches = elements[2].split(",");
                        int[] predicates = new int[matches.length];
                        for (int i = 0; i < matches.length; i++) {
                            predicates[i] = BDDEngine.encodeIpv4(bdd, matches[i]);
                            ReachabilityPolicy policy = new ReachabilityPolicy(
                                    elements[0],
                                    elements[1],
                                    matches[i],
                                    predicates[i]);
                            reachabilityPolicies.add(policy);
                            System.out.println(policy);
                        }

                        break;
                }
                tempLine = reader.readLine();
            }
        }
    }
}
