// Stand-in of the platform class kd.bos.metadata.dao.MetaCategory: kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
