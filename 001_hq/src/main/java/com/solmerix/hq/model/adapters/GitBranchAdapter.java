/*
 * Serializes a GitBranch as a single JSON string holding its name field and rebuilds the branch
 * from that name on read, so the name is the only field that gets written.
 */
package com.solmerix.hq.model.adapters;

import com.solmerix.hq.model.GitBranch;
import com.genuitec.gson.TypeAdapter;
import com.genuitec.gson.stream.JsonReader;
import com.genuitec.gson.stream.JsonWriter;

import java.io.IOException;

public class GitBranchAdapter extends TypeAdapter<GitBranch> {

    public GitBranchAdapter() {}

    @Override
    public GitBranch read(JsonReader in) throws IOException {
        String branchName = in.nextString();
                
        return branchName != null ? new GitBranch(branchName) : null;
    }

    @Override
    public void write(JsonWriter out, GitBranch value) throws IOException {
        // A null branch and a branch whose name is null are both written as JSON null.
        String s = value != null ? value.name : null;
        if (s != null) {
            out.value(s);
        } else {
            out.nullValue();
        }        
    }

}
