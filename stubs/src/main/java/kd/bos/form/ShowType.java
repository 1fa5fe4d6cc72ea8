// Stand-in of the platform class kd.bos.form.ShowType: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal, InContainer
}
