/*
 * Collects, per IP prefix, the forwarding loops found and the overlapping reachability policies,
 * serialized by Gson under snake_case keys.
 */
package response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import network.ReachabilityPolicy;

public class LoopFreeData {

    /**
     * Each inner list is a device path whose first and last entries are the same device.
     */
    @SerializedName(value = "loops")
    public ArrayList<ArrayList<String>> loops;

    @SerializedName(value = "reachability_policies")
    public ArrayList<ReachabilityPolicy> reachabilityPolicies;

    public LoopFreeData(){
        loops = new ArrayList<>();
        reachabilityPolicies = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "LoopFreeData{" +
                "loops=" + loops +
                ", reachabilityPolicies=" + reachabilityPolicies +
                '}';
    }
}
