/*
 * Pairs a per-prefix device graph with the reachability policies that fail on it, for Gson
 * serialization.
 */
package response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

import network.ReachabilityPolicy;

public class RepairData {

    /**
     * Maps each device name to the neighbours whose edge predicate overlaps the prefix; Checker
     * replaces the empty map set here.
     */
    @SerializedName(value = "configuration_graph")
    public HashMap<String, ArrayList<String>> configurationGraph;

    @SerializedName(value = "reachability_policies")
    public ArrayList<ReachabilityPolicy> reachabilityPolicies;

    public RepairData(){
        configurationGraph = new HashMap<>();
        reachabilityPolicies = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "RepairData{" +
                "configurationGraph=" + configurationGraph +
                ", reachabilityPolicies=" + reachabilityPolicies +
                '}';
    }
}
