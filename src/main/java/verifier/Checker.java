/*
 * Checks a parsed network model for forwarding loops and for reachability policies that cannot be
 * met, filling result maps for output. checkInvariants walks from every device with the default
 * predicate, splitting it across outgoing edges by BDD intersection so each packet class follows
 * its own path. checkReachabilityPolicy builds, per policy prefix, a graph of edges overlapping it
 * and searches from source to target. Each check resets its own result map.
 */
package verifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import jdd.bdd.BDD;

import model.Model;

import network.Device;
import network.Parse;
import network.ReachabilityPolicy;

import response.LoopFreeData;
import response.RepairData;

import util.BDDEngine;

public class Checker {

    private final Model model;

    private final Parse parse;

    private final BDD bdd;

    public boolean violateInvariants;

    public HashMap<String, LoopFreeData> loopFreeDatas;

    public HashMap<String, RepairData> repairDatas;

    public Checker(Model model,Parse parse, BDD bdd) {
        this.model = model;
        this.bdd = bdd;
        this.parse = parse;
    }

    /**
     * Loops are deduplicated by their sorted device set, so one cycle reached from another start
     * device is reported once. Afterwards each prefix with a loop gains the policies whose
     * predicate overlaps it.
     */
    public void checkInvariants() {
        loopFreeDatas = new HashMap<>();
        violateInvariants = false;
        System.out.println("<<<---------Check Invariants-------->>>");
        HashSet<String> detected = new HashSet<>();
        for (Device device : parse.devices) {
            dfsTraverseForInvariants(device.name, model.defaultPred, new ArrayList<>(), detected);
        }
        for (String ip : loopFreeDatas.keySet()) {
            for (ReachabilityPolicy policy : parse.reachabilityPolicies) {
                if (bdd.and(policy.policyPredicate, BDDEngine.encodeIpv4(bdd, ip)) != 0) {
                    loopFreeDatas.get(ip).reachabilityPolicies.add(policy);
                }
            }
        }
    }

    //DFS Traverse to find loops
    private void dfsTraverseForInvariants(String device, int pred, ArrayList<String> history, HashSet<String> detected) {
        if (pred == 0) {
            return;
        }
        // Reaching a device already on the path closes a cycle: with history [A, B, C] and device
        // B, the loop is [B, C, B] and its key is "[B, C]".
        if (history.contains(device)) {
            TreeSet<String> orderedLoopNodes = new TreeSet<>();
            ArrayList<String> loop = new ArrayList<>();
            boolean judgeLoopBegin = false;
            for (String historyNode : history) {
                if (historyNode.equals(device)) {
                    judgeLoopBegin = true;
                }
                if (judgeLoopBegin) {
                    orderedLoopNodes.add(historyNode);
                    loop.add(historyNode);
                }
            }
            loop.add(device);
            if (! detected.contains(orderedLoopNodes.toString())) {
                violateInvariants = true;
                System.out.println(BDDEngine.predicateToIps.get(pred) + " has loop: ");
                System.out.println(loop);
                detected.add(orderedLoopNodes.toString());
                // Prefixes come from the table entry for this predicate, which may be inherited
                // from an ancestor through splitPredicateIps.
                ArrayList<String> matchIps = BDDEngine.predicateToIps.get(pred);
                for (String matchIp : matchIps) {
                    if (! loopFreeDatas.containsKey(matchIp)) {
                        loopFreeDatas.put(matchIp, new LoopFreeData());
                    }
                    loopFreeDatas.get(matchIp).loops.add(loop);
                }
            }
            return;
        }

        // Edges are tried in order; each takes the part of pred it matches and only the rest goes
        // on to later edges.
        for (String next : parse.network.deviceGraph.get(device)) {
            int edgePredicate = model.edgeToPredicateUnion.get(device + "-" + next);
            int intersection = bdd.and(pred, edgePredicate);
            // remain is pred minus this edge's share; it is referenced so JDD keeps the node alive
            // across later operations.
            int remain = bdd.ref(bdd.and(pred, bdd.not(intersection)));
            if (remain != 0){
                BDDEngine.splitPredicateIps(pred, remain, intersection);
            }
            if (intersection != 0) {
                // device is pushed before recursing and removed after, so history holds the path
                // from the start device to the current one.
                history.add(device);
                dfsTraverseForInvariants(next, intersection, history, detected);
                history.remove(device);
            }
            pred = remain;
            if (pred == 0) {
                return;
            }
        }
    }

    public void checkReachabilityPolicy() {
        repairDatas = new HashMap<>();
        System.out.println("<<<--------Check Reachability------->>>");
        if (parse.reachabilityPolicies.isEmpty()) {
            System.out.println("There is no reachability policy in network");
            return;
        }
        HashMap<String, HashMap<String, ArrayList<String>>> configurationGraphs = new HashMap<>();
        for (ReachabilityPolicy policy : parse.reachabilityPolicies) {
            // Graphs are cached by prefix string, so policies sharing a match reuse one graph.
            if (! configurationGraphs.containsKey(policy.policyMatch)) {
                configurationGraphs.put(policy.policyMatch, getConfigurationGraph(BDDEngine.encodeIpv4(bdd, policy.policyMatch)));
            }
            // A fresh visited map per policy keeps each search independent.
            boolean canReach = dfsTraverseForReachability(policy.fromNode, policy.toNode, configurationGraphs.get(policy.policyMatch), new HashMap<>());
            if (! canReach) {
                // Failed policies for one prefix share a single RepairData holding that prefix's
                // graph.
                if (! repairDatas.containsKey(policy.policyMatch)) {
                    repairDatas.put(policy.policyMatch, new RepairData());
                    repairDatas.get(policy.policyMatch).configurationGraph = configurationGraphs.get(policy.policyMatch);
                }
                RepairData repairData = repairDatas.get(policy.policyMatch);
                repairData.reachabilityPolicies.add(policy);
            }
        }
    }

    /**
     * An edge enters the graph when its predicate union overlaps the prefix even partly; every
     * device gets an entry, possibly empty.
     */
    private HashMap<String, ArrayList<String>> getConfigurationGraph(int predicate) {
        HashMap<String, ArrayList<String>> configurationGraph = new HashMap<>();
        for (Device device : parse.devices){
            configurationGraph.put(device.name, new ArrayList<>());
            for (String next : parse.network.deviceGraph.get(device.name)){
                if (bdd.and(model.edgeToPredicateUnion.get(device.name + "-" + next), predicate) != 0){
                    configurationGraph.get(device.name).add(next);
                }
            }
        }
        return configurationGraph;
    }

    /**
     * Returns true if toNode is reachable from currentNode over graph; a node missing from graph
     * or already visited yields false, and the non-short-circuit or keeps exploring every
     * neighbour after a hit.
     */
    private boolean dfsTraverseForReachability(String currentNode, String toNode, HashMap<String, ArrayList<String>> graph, HashMap<String, Boolean> visited){
        if (! visited.containsKey(currentNode)){
            visited.put(currentNode, false);
        }
        if (visited.get(currentNode).equals(true) || (! graph.containsKey(currentNode))){
            return false;
        }
        visited.put(currentNode, true);
        if (currentNode.equals(toNode)){
            return true;
        }
        else {
            boolean canReach = false;
            for (String next : graph.get(currentNode)){
                canReach |= dfsTraverseForReachability(next, toNode, graph, visited);
            }
            return canReach;
        }
    }
}
