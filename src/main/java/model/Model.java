/*
 * Keeps each device's forwarding state as classes of headers, each a BDD predicate, mapped to the
 * ports of the device's forwarding element and back again. modelBuild must run once first and
 * sends everything to drop. modelUpdate then inserts parsed rules one at a time:
 * identifyChangesInsert finds, by priority and match overlap, which headers change port, and
 * update applies those changes. It splits, moves and merges predicates while keeping both maps
 * inverse and the per-link unions current.
 */
package model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jdd.bdd.BDD;

import network.Device;
import network.Parse;
import network.Rule;

import util.BDDEngine;

public class Model {

    private final BDD bdd;
    private final Parse parse;
    private final HashMap<String, ForwardElement> deviceToForwardElement = new HashMap<>();


    /**
     * Maps a port name such as dev-FW-eth1 to the predicates forwarded there; predicateToPorts is
     * its inverse.
     */
    public HashMap<String, HashSet<Integer>> portToPredicates = new HashMap<>();
    public HashMap<Integer, HashSet<String>> predicateToPorts = new HashMap<>();
    /**
     * Keyed by device plus neighbour device name, or device plus -drop; each value is the union of
     * headers leaving along that link.
     */
    public HashMap<String, Integer> edgeToPredicateUnion = new HashMap<>();

    public final int defaultPred;

    public Model(BDD bdd, Parse parse) {
        this.bdd = bdd;
        this.parse = parse;
        this.defaultPred = 1;
    }

    public void modelBuild() {
        System.out.println("<<<----------Init Elements---------->>>");
        for (Device d : parse.devices) {
            // initially every packet is dropped, so only the drop edge carries the default predicate
            edgeToPredicateUnion.put(d.name + "-drop", defaultPred);
            for (String next : parse.network.deviceGraph.get(d.name)) {
                edgeToPredicateUnion.put(d.name + "-" + next, 0);
            }

            ForwardElement forwardElement = new ForwardElement(d.name, defaultPred);
            String defaultPort = forwardElement.elementName + "-" + "drop";

            portToPredicates.put(defaultPort, new HashSet<>());
            portToPredicates.get(defaultPort).add(defaultPred);
            if (!predicateToPorts.containsKey(defaultPred))
                predicateToPorts.put(defaultPred, new HashSet<>());
            predicateToPorts.get(defaultPred).add(defaultPort);

            // Priority 1 is also what Parse gives every rule, so the equal-priority branch of
            // identifyChangesInsert decides between this rule and later ones.
            forwardElement.existRules.add(new Rule(bdd, d.name, "0.0.0.0/0",
                    "drop", 1));
            System.out.println(forwardElement);
            // Interface ports start with empty sets; update() reads these entries when a change
            // targets them.
            for (String interfaceName : d.interfaceSet) {
                String portName = d.name + "-FW-" + interfaceName;
                forwardElement.ports.add(portName);
                portToPredicates.put(portName, new HashSet<>());
            }
            deviceToForwardElement.put(d.name, forwardElement);
        }
    }

    //delete is not considered in model
    public void modelUpdate() {
        System.out.println("<<<----------   Update   ---------->>>");
        for (int i = 0; i < parse.rules.size(); i++) {
            Rule rule = parse.rules.get(i);
            ForwardElement element = deviceToForwardElement.get(rule.devName);
            HashSet<Change> changes = identifyChangesInsert(rule, element);
            System.out.println("Rule " + i + "'s change: \n" + changes);
            update(changes);
        }
    }

    public HashSet<Change> identifyChangesInsert(Rule rule, ForwardElement element) {
        HashSet<Change> changes = new HashSet<>();
        ArrayList<Rule> existRules = element.existRules;
        for (Rule e : existRules) {
            int intersection = bdd.ref(bdd.and(e.hitBdd, rule.hitBdd));
            if (intersection == 0)
                continue;

            if (e.priority > rule.priority)
                rule.hitBdd = bdd.ref(bdd.and(rule.hitBdd, bdd.not(e.hitBdd)));
            // Nothing is left to win, so later rules cannot change anything.
            if (rule.hitBdd == 0)
                break;

            if (e.priority < rule.priority) {
                e.hitBdd = bdd.ref(bdd.and(e.hitBdd, bdd.not(rule.hitBdd)));
                if (!e.elementPort.equals(rule.elementPort)) {
                    changes.add(new Change(element.deviceName, e.forwardInterface, rule.forwardInterface,
                            element.elementName, e.elementPort, rule.elementPort, rule.hitBdd));
                }
            }

            if (e.priority == rule.priority) {
                if (rule.matchBdd == e.matchBdd) {
                    if (!rule.elementPort.equals(e.elementPort)) {
                        // Same match and priority on a different port: the new rule takes all of
                        // the old rule's headers.
                        e.hitBdd = 0;
                        changes.add(new Change(element.deviceName, e.forwardInterface, rule.forwardInterface,
                                element.elementName, e.elementPort, rule.elementPort, rule.hitBdd));
                    }
                } else {
                    int matchIntersection = bdd.and(e.matchBdd, rule.matchBdd);
                    // The and equals e.matchBdd only when e's match lies inside the new one.
                    // Overlapping prefixes nest, so otherwise the new match is the narrower one
                    // and wins.
                    if (matchIntersection != e.matchBdd) {
                        e.hitBdd = bdd.ref(bdd.and(e.hitBdd, bdd.not(rule.hitBdd)));
                        if (!rule.elementPort.equals(e.elementPort)) {
                            changes.add(new Change(element.deviceName, e.forwardInterface, rule.forwardInterface,
                                    element.elementName, e.elementPort, rule.elementPort, rule.hitBdd));
                        }
                    } else {
                        rule.hitBdd = bdd.ref(bdd.and(rule.hitBdd, bdd.not(e.hitBdd)));
                        if (rule.hitBdd == 0)
                            break;
                    }
                }
            }
        }
        element.existRules.add(rule);
        return changes;
    }

    public void update(HashSet<Change> changes) {
        for (Change c : changes) {

            // Cloned because split and transfer change this set while it is being walked.
            HashSet<Integer> oldPredicates = (HashSet<Integer>) portToPredicates.get(c.fromPort).clone();
            for (int oldP : oldPredicates) {
                int intersection = bdd.ref(bdd.and(oldP, c.predicate));
                if (intersection == 0)
                    continue;
                // Only the headers really on fromPort change edges.
                transferEdgePredicate(c.deviceName, c.fromInterface, c.toInterface, intersection);

                if (intersection != oldP) {
                    int remain = bdd.ref(bdd.and(oldP, bdd.not(c.predicate)));
                    split(oldP, intersection, remain);
                    BDDEngine.splitPredicateIps(oldP, intersection, remain);
                }

                transfer(intersection, c.fromPort, c.toPort);

                for (int p1 : portToPredicates.get(c.toPort)) {
                    // The moved class is the intersection, which is oldP itself unless it was split.
                    if (intersection != p1 && predicateToPorts.get(p1).equals(predicateToPorts.get(intersection))) {
                        int union = bdd.ref(bdd.or(intersection, p1));
                        merge(intersection, p1, union);
                        BDDEngine.unionPredicateIps(union, p1, intersection);
                        // The intersection is gone now, so no later p1 can match it; stop before
                        // merge's change to this set breaks the iteration.
                        break;
                    }
                }

                // Removes the handled class so the change keeps only headers not yet matched to a
                // class.
                c.predicate = bdd.ref(bdd.and(c.predicate, bdd.not(oldP)));
            }

        }
    }

    /**
     * Finds the neighbour device behind each interface through interfaceEdge, so A-eth1 linked to
     * B-eth2 gives the key A-B. It then moves the predicate out of the old link's union into the
     * new one; the drop interface uses the dev-drop key instead.
     */
    private void transferEdgePredicate(String device, String fromInterface, String toInterface, int predicateToBeRemove) {
        String fromDevice;
        if (!fromInterface.equals("drop")) {
            fromDevice = parse.network.interfaceEdge.get(device + "-" + fromInterface).split("-")[0];
        } else {
            fromDevice = "drop";
        }
        String toDevice;
        if (!toInterface.equals("drop")) {
            toDevice = parse.network.interfaceEdge.get(device + "-" + toInterface).split("-")[0];
        } else {
            toDevice = "drop";
        }
        edgeToPredicateUnion.put(device + "-" + fromDevice, bdd.ref(bdd.and(edgeToPredicateUnion.get(device + "-" + fromDevice), bdd.not(predicateToBeRemove))));
        edgeToPredicateUnion.put(device + "-" + toDevice, bdd.ref(bdd.or(edgeToPredicateUnion.get(device + "-" + toDevice), predicateToBeRemove)));
    }

    /**
     * Replaces the class union by p1 and p2 on every port that held it, and both inherit copies of
     * its port set.
     */
    public void split(int union, int p1, int p2) {
        for (String port : predicateToPorts.get(union)) {
            portToPredicates.get(port).add(p1);
            portToPredicates.get(port).add(p2);
            portToPredicates.get(port).remove(union);
        }
        predicateToPorts.put(p1, (HashSet<String>) predicateToPorts.get(union).clone());
        predicateToPorts.put(p2, (HashSet<String>) predicateToPorts.get(union).clone());
        predicateToPorts.remove(union);
    }

    public void transfer(int p, String from, String to) {
        portToPredicates.get(from).remove(p);
        portToPredicates.get(to).add(p);
        predicateToPorts.get(p).add(to);
        predicateToPorts.get(p).remove(from);
    }

    /**
     * Only p1's ports are visited, so the caller must first check that p1 and p2 share the same
     * port set.
     */
    public void merge(int p1, int p2, int union) {
        for (String port : predicateToPorts.get(p1)) {
            portToPredicates.get(port).remove(p1);
            portToPredicates.get(port).remove(p2);
            portToPredicates.get(port).add(union);
        }
        predicateToPorts.put(union, (HashSet<String>) predicateToPorts.get(p1).clone());
        predicateToPorts.remove(p1);
        predicateToPorts.remove(p2);
    }

}
