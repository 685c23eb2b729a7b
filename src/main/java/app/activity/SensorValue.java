/*
 * Holds a named sensor reading as text: the setters store the number's decimal string, and asFloat
 * parses it back using the default locale's number format.
 */
package app.activity;

import java.text.NumberFormat;
import java.text.ParseException;

public class SensorValue implements Loggable {
    public String text;
    public String name;

    public SensorValue(String name) {
        this.name = name;
    }

    /**
     * Text that cannot be parsed gives 0.
     */
    public float asFloat() {
        float value = 0.0f;
        try {
            value = NumberFormat.getNumberInstance().parse(this.text).floatValue();
        } catch (ParseException e) {
        }
        return value;
    }

    public void setInt(int value) {
        this.text = "" + value;
        ValueType valueType = ValueType.SPatchInteger;
    }

    public void setFloat(float value) {
        this.text = "" + value;
        ValueType valueType = ValueType.SPatchFloat;
    }
}
