/*
 * Holds one device's forwarding element: its port names, starting with the drop port, and the
 * rules inserted so far in insertion order, which identifyChangesInsert compares each new rule
 * against.
 */
package model;

import java.util.ArrayList;
import java.util.HashSet;

import network.Rule;

class ForwardElement {
    public final String deviceName;
    public final String elementName;
    public final HashSet<String> ports;
    /**
     * The element lives for the whole process, so rules from earlier requests stay here.
     */
    public final ArrayList<Rule> existRules;

    ForwardElement(String deviceName, int defaultPred) {
        this.deviceName = deviceName;
        this.elementName = deviceName + "-FW";
        ports = new HashSet<>();
        ports.add(elementName + "-drop");
        existRules = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "ForwardElement{" +
                "elementName='" + elementName + '\'' +
                ", ports=" + ports +
                ", existRules =" + existRules +
                '}';
    }
}
