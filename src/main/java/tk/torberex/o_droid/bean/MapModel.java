/*
 * Describes a map by its file name, an affixment flag and a quality, plus two declination values
 * that are set after construction. getFullPath locates the file inside a folder named after the
 * file without its extension.
 */
package tk.torberex.o_droid.bean;

import java.io.File;

/**
 * This class is a bean for the map software model.
 */

public class MapModel {

    private String name;

    /** is there an affixment */
    private boolean hasAffixment;

    /** map quality */
    private int quality;

    /**
     * Both declinations stay 0 until their setters are called.
     */
    private double declination;

    private double magneticModelDeclination;

    public MapModel(String name, boolean hasAffixment, int quality) {
        this.name = name;
        this.hasAffixment = hasAffixment;
        this.quality = quality;
    }

    public String getName() {
        return name;
    }

    public boolean hasAffixment() {
        return hasAffixment;
    }

    public int getQuality() {
        return quality;
    }

    public String getFullPath(String prefix) {
        // With prefix "/maps" and name "forest.ocd", this gives "/maps/forest/forest.ocd" on a "/"
        // separator. The name must contain a dot, because lastIndexOf returns -1 otherwise and
        // substring throws.
        return prefix + File.separator +
                name.substring(0, name.lastIndexOf(".")) +
                File.separator +
                name;
    }

    public double getDeclination() {
        return declination;
    }

    public void setDeclination(double declination) {
        this.declination = declination;
    }

    public void setMagneticModelDeclination(double magneticModelDeclination) {
        this.magneticModelDeclination = magneticModelDeclination;
    }

    public double getMagneticModelDeclination() {
        return magneticModelDeclination;
    }

}
