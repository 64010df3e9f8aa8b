package analytics.agent;

import java.util.Set;

/**
 * Compliance settings defined by the Global Privacy Platform.
 */
public interface GppSettings {
    /**
     * @return the GPP string.
     */
    String getGppString();

    /**
     * @return the active GPP section ids.
     */
    Set getSectionIds();
}
