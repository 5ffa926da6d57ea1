/*
 * Pairs a label string with a data string; toString prints them under the keys s and d.
 */
package app.bond;

public class NewAlvaNexData {
    public String label;
    public String data;


    public NewAlvaNexData(String s,String d){
        this.label = s;
        this.data = d;
    }

    @Override
    public String toString() {
        return "NewAlvaNexData{" +
                "s='" + label + '\'' +
                ", d='" + data + '\'' +
                '}';
    }
}
