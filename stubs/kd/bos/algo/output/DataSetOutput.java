// Host platform stand-in (kd.bos): a job output that is a data set, named by its id.
package kd.bos.algo.output;

import kd.bos.algo.Output;

public class DataSetOutput implements Output {

    private final String id;

    public DataSetOutput(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
