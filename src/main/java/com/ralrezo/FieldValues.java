package com.ralrezo;

/**
 * Agrupa seis valores de texto.
 */
public final class FieldValues {
    private String primary;
    private String secondary;
    private String tertiary;
    private String quaternary;
    private String quinary;
    private String senary;

    public final String getPrimary() {
        return primary;
    }

    public final void setPrimary(String primary) {
        this.primary = primary;
    }

    public final String getSecondary() {
        return secondary;
    }

    public final void setSecondary(String secondary) {
        this.secondary = secondary;
    }

    public final String getTertiary() {
        return tertiary;
    }

    public final void setTertiary(String tertiary) {
        this.tertiary = tertiary;
    }

    public final String getQuaternary() {
        return quaternary;
    }

    public final void setQuaternary(String quaternary) {
        this.quaternary = quaternary;
    }

    public final String getQuinary() {
        return quinary;
    }

    public final void setQuinary(String quinary) {
        this.quinary = quinary;
    }

    public final String getSenary() {
        return senary;
    }

    public final void setSenary(String senary) {
        this.senary = senary;
    }
}
