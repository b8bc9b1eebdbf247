/*
 * One forwarding rule on a device: a prefix match, the interface it forwards to and a priority.
 */
package network;

import jdd.bdd.BDD;

import util.BDDEngine;

public class Rule {
    public String devName;
    public String forwardInterface;

    public String elementName;
    public String elementPort;

    public String matchIp;
    public String hitIp;

    public int matchBdd;
    /**
     * Starts equal to matchBdd. Model.identifyChangesInsert narrows it to the headers this rule
     * wins against the device's other rules, and it may end as 0.
     */
    public int hitBdd;

    public int priority;

    public Rule(BDD bdd, String devName, String ipWithMask, String forwardInterface, int priority) {
        this.devName = devName;
        this.forwardInterface = forwardInterface;
         this.matchIp = ipWithMask;
        this.hitIp = matchIp;
        this.priority = priority;

        this.matchBdd =BDDEngine.encodeIpv4(bdd,matchIp);
        this.hitBdd = matchBdd;

        this.elementName = devName + "-FW";
        // Built as device-FW-interface, the same form Model uses for port names, so a
        // forwardInterface of drop gives the drop port.
        this.elementPort = elementName + "-" + this.forwardInterface;
    }

    @Override
    public String toString() {
        return "Rule{" +
                "devName='" + devName + '\'' +
                ", forwardInterface='" + forwardInterface + '\'' +
                ", elementName='" + elementName + '\'' +
                ", elementPort='" + elementPort + '\'' +
                ", matchIp='" + matchIp + '\'' +
                ", hitIp='" + hitIp + '\'' +
                ", matchBdd=" + matchBdd +
                ", hitBdd=" + hitBdd +
                ", priority=" + priority +
                '}';
    }
}
