// Host platform stand-in (kd.bos): the result of an upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {
}
