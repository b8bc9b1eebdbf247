/*
 * One reachability requirement for a single prefix between two nodes. Gson writes the first three
 * fields as from, to and match, and writes policyPredicate, which holds the prefix's predicate,
 * under its own name.
 */
package network;

import com.google.gson.annotations.SerializedName;

public class ReachabilityPolicy {

    @SerializedName("from")
    public String fromNode;
    @SerializedName("to")
    public String toNode;
    @SerializedName("match")
    public String policyMatch;

    public int policyPredicate;

    public ReachabilityPolicy(String fromNode, String toNode, String policyMatch, int policyPredicate) {
        this.fromNode = fromNode;
        this.toNode = toNode;
        this.policyMatch = policyMatch;
        this.policyPredicate = policyPredicate;
    }

    @Override
    public String toString() {
        return "ReachabilityPolicy{" +
                "fromNode='" + fromNode + '\'' +
                ", toNode='" + toNode + '\'' +
                ", policyMatch=" + policyMatch +
                ", policyPredicate=" + policyPredicate +
                '}';
    }
}
