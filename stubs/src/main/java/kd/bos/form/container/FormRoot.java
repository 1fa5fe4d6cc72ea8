// Stand-in of the platform class kd.bos.form.container.FormRoot: the root control of a form.
package kd.bos.form.container;

public class FormRoot extends Container {

    public FormRoot(String key) {
        super(key);
    }
}
