// Stand-in of the platform class kd.bos.form.IFormView: a form on screen (standin.FormView implements it in memory).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    void showForm(FormShowParameter parameter);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();
}
