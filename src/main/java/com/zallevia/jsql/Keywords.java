package com.zallevia.jsql;

class Keywords {
    public String intName;
    public String doName;
    public String voidName;
    public String eName;
    public String aName;
    public String ifName;
    public String charName;
    public String caseName;
    public String gotoName;
    public String newName;
    public String longName;
    public String cName;
    public String bName;
    public String elseName;
    public String tryName;
    public String byteName;
    public String forName = "";
    public String dName = "";
    public boolean nullable;

    /**
     * Every string field starts as an empty string rather than null, and nullable starts false.
     */
    Keywords() {
        byteName = "";
        tryName = "";
        elseName = "";
        bName = "";
        cName = "";
        longName = "";
        newName = "";
        gotoName = "";
        caseName = "";
        charName = "";
        ifName = "";
        aName = "";
        eName = "";
        voidName = "";
        doName = "";
        intName = "";
    }
}
