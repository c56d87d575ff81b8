/*
 * Mutable holder for an option's name, label and activity string; the no-argument constructor
 * leaves all three null until the setters run.
 */
package net.jalrimex.ptt.core.config;

public class Option {
    
    /**
     * Package-private fields, so classes in this package can read and write them without the
     * accessors.
     */
    String _optionname;
    String _optionlabel;
    String _optionactivity;
    
    public Option(){}
    
    public Option(String optionname, String optionlabel, String optionactivity) {
    
        this._optionname = optionname;
        this._optionlabel = optionlabel;
        this._optionactivity = optionactivity;
    }
    
    public String getOptionName() {
        return this._optionname;
    }
    
    public void setOptionName(String optionname) {
        this._optionname = optionname;
    }
    
    public String getOptionLabel() {
        return this._optionlabel;
    }
    
    public void setOptionLabel(String optionlabel) {
        this._optionlabel = optionlabel;
    }
    
    public String getOptionActivity() { return this._optionactivity; }
    public void setOptionActivity(String activity) { this._optionactivity = activity; }
}
