/*
 * Mutable holder for a package name and display label; the no-argument constructor leaves both
 * null until set.
 */
package net.jalrimex.ptt.core.config;

public class App {
    
    /**
     * Package-private fields, so classes in this package can bypass the accessors.
     */
    String _packagename;
    String _packagelabel;
    
    public App(){}
    
    public App(String packagename, String packagelabel) {
    
        this._packagename = packagename;
        this._packagelabel = packagelabel;
    }
    
    public String getPackageName() {
        return this._packagename;
    }
    
    public void setPackageName(String packagename) {
        this._packagename = packagename;
    }
    
    public String getPackageLabel() {
        return this._packagelabel;
    }
    
    public void setPackageLabel(String packagelabel) {
        this._packagelabel = packagelabel;
    }
}
