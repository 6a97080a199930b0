package com.caltevik.mobile;

/** Nombre de la app en los textos que lo citan. */
final class Marca {
    static final String NOMBRE = "TV en Directo";

    private Marca() {}

    /** El texto con la marca de la app en lugar de "TV en Directo". */
    static String n(String texto) {
        return texto == null ? "" : texto.replace("TV en Directo", NOMBRE);
    }
}
