/*
 * Holder for a scanned patch: its name, its address (used as its key elsewhere), raw data and a
 * type code.
 */
package app.activity;

public class PatchInfo {

    public String address;

    public String name;

    public byte[] data;

    public int type;


    /**
     * Arguments are given name first, then address, unlike the field order.
     */
    public PatchInfo(String name, String address, byte[] data, int type){
        this.name = name;
        this.address = address;
        this.data = data;
        this.type = type;
    }

}
