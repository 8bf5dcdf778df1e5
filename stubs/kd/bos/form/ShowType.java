// Host platform stand-in (kd.bos): where a form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
