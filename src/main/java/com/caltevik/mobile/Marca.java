package com.caltevik.mobile;

/** La marca de la app en los textos que la citan. */
final class Marca {
    private Marca() {}

    /** Los textos ya traen la marca, «TV en Directo», el nombre del manifiesto. */
    static String n(String texto) {
        return texto == null ? "" : texto;
    }
}
