/*
 * Records that a set of headers, given as a predicate, moves inside one device's forwarding
 * element from one port to another. update() uses the ports to move predicate classes and the
 * interfaces to move edge unions.
 */
package model;

class Change {
    public final String deviceName;
    public final String fromInterface;
    public final String toInterface;
    public final String elementName;
    public final String fromPort;
    public final String toPort;
    /**
     * Not final, because update() removes each handled part from it. Change has no equals or
     * hashCode, so a HashSet of changes compares them by identity.
     */
    public int predicate;

    Change(String deviceName, String fromInterface, String toInterface, String elementName, String fromPort, String toPort,int predicate) {
        this.deviceName = deviceName;
        this.fromInterface = fromInterface;
        this.toInterface = toInterface;
        this.elementName = elementName;
        this.fromPort = fromPort;
        this.toPort = toPort;
        this.predicate = predicate;
    }

    @Override
    public String toString() {
        return "Change{" +
                "elementName='" + elementName + '\'' +
                ", fromPort='" + fromPort + '\'' +
                ", toPort='" + toPort + '\'' +
                ", predicate=" + predicate +
                '}';
    }
}
