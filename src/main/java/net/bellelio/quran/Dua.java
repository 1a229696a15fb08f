/*
 * Holds one public constant of Arabic text, exposed as TEXT.
 */
package net.bellelio.quran;

public final class Dua {
    public static final String TEXT = "الرجاء الدعاء لوالدي سالم سعيد الأمين بالرحمة والمغفرة";
}
