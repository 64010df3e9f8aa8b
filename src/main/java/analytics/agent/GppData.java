package analytics.agent;

import java.util.Set;

/**
 * Plain holder of a GPP string and its active section ids.
 */
public class GppData implements GppSettings {
    /**
     * Both values are kept as given, null included. PrivacyComponent copies the section ids into a
     * list each time it reports.
     */
    private final String gppString;
    private final Set sectionIds;

    /**
     * @param gppString  GPP string
     * @param sectionIds active GPP section ids
     */
    public GppData(String gppString, Set sectionIds) {
        this.gppString = gppString;
        this.sectionIds = sectionIds;
    }

    @Override
    public String getGppString() {
        return gppString;
    }

    @Override
    public Set getSectionIds() {
        return sectionIds;
    }
}
