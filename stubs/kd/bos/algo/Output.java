// Host platform stand-in (kd.bos): an output of a compute job.
package kd.bos.algo;

public interface Output {
}
