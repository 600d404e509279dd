package kd.bos.form;

/**
 * Stand-in for the hosting platform's ways of showing a form.
 */
public enum ShowType {
    Modal, MainNewTabPage
}
