// Stand-in of the platform enum kd.bos.form.ShowType: how a form is opened.
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, InContainer, MainNewTabPage, Floating
}
