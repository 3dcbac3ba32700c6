/*
 * Holds the failure and stat entries of an SCA report and derives three answers from them: which
 * resolvers failed, where the SCA log file is, and whether the inventory update was uploaded and
 * succeeded.
 */
package com.valsanor.github.scanner.model.sca;

import java.util.ArrayList;

import lombok.Data;

@Data
public class SCAReport {
    private ArrayList<Failure> failures = new ArrayList<>();
    private ArrayList<Stat> stats = new ArrayList<>();

    public String[] getFailedPackageManagers() {
        // Reads the Resolver key from each failure's extra info, so every failure needs a non-null
        // extra-info map here; a failure without that key gives a null array element.
        return this.failures.stream().map(failure -> failure.getExtraInfo().get("Resolver")).toArray(String[]::new);
    }

    public String getSCALogfilePath() {
        // The first stat that carries a logPath entry wins; with none, the method returns null.
        Stat res = this.stats.stream().filter(s -> s.getExtraInfo() != null && s.getExtraInfo().containsKey("logPath")).findFirst().orElse(null);
        if (res != null) {
            return res.getExtraInfo().get("logPath").toString();
        }
        return null;
    }

    public boolean isUpdateSucceeded() {
        return this.stats.stream().anyMatch(
                stat -> stat.getMessage().equalsIgnoreCase("update request uploaded successfully") && stat.getExtraInfo().get("update-inventory").equals("success"));
    }
}
