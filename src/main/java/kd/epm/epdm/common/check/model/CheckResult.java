/*
 * Collects error and message strings from a reconciliation run and merges results from sub-steps
 * into one.
 */
package kd.epm.epdm.common.check.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 对账执行结果，序列化后返回调用方
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> errors = new ArrayList<>(10);

    private final List<String> messages = new ArrayList<>(10);

    /**
     * A null result is ignored; otherwise the other's errors and messages are added after the
     * current ones.
     */
    public void append(CheckResult other) {
        if (other == null) {
            return;
        }
        errors.addAll(other.errors);
        messages.addAll(other.messages);
    }

    public void addError(String msg) {
        errors.add(msg);
    }

    public void addMessage(String msg) {
        messages.add(msg);
    }

    /**
     * Returns the live list, so changes made through it go into this result.
     */
    public List<String> getErrors() {
        return errors;
    }

    public List<String> getMessages() {
        return messages;
    }
}
