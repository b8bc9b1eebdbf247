/*
 * Top-level Gson payload grouping loop results and repair results, each keyed by IP prefix string.
 */
package response;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class Response {

    @SerializedName(value = "loop_free_data")
    public HashMap<String, LoopFreeData> loopFreeDatas;

    @SerializedName(value = "repair_data")
    public HashMap<String, RepairData> repairDatas;

    /**
     * Both maps start empty, so serialization yields empty objects rather than omitting the fields
     * when nothing is found.
     */
    public Response(){
        loopFreeDatas = new HashMap<>();
        repairDatas = new HashMap<>();
    }

    @Override
    public String toString() {
        return "Response{" +
                "loopFreeDatas=" + loopFreeDatas +
                ", repairDatas=" + repairDatas +
                '}';
    }
}
