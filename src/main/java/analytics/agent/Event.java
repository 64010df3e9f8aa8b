package analytics.agent;

import java.util.HashMap;
import java.util.Map;

/**
 * Standard events, each with the parameters that it must and should carry.
 */
public enum Event {
    /** A level was completed. */
    LEVEL_COMPLETED(new EventParam[]{EventParam.LEVEL_NUMBER},
            new EventParam[]{EventParam.LEVEL_NAME, EventParam.SCORE}),
    /** Something was purchased. */
    PURCHASED(new EventParam[]{EventParam.TOTAL_AMOUNT, EventParam.SUCCESS},
            new EventParam[]{EventParam.ITEM_ID, EventParam.CURRENCY_TYPE}),
    /** The user logged in. */
    LOGIN(new EventParam[0], new EventParam[]{EventParam.METHOD});

    /** Parameters that the event must carry. */
    public final EventParam[] mandatoryParams;
    /** Parameters that the event should carry. */
    public final EventParam[] recommendedParams;

    /**
     * The arrays are kept as given and exposed through public fields. LOGIN passes an empty array
     * rather than null, so code that loops over mandatoryParams needs no null check.
     */
    Event(EventParam[] mandatoryParams, EventParam[] recommendedParams) {
        this.mandatoryParams = mandatoryParams;
        this.recommendedParams = recommendedParams;
    }

    /**
     * A named parameter of a standard event.
     */
    public static final class EventParam {
        public static final EventParam LEVEL_NUMBER = new EventParam("level_number");
        public static final EventParam LEVEL_NAME = new EventParam("level_name");
        public static final EventParam SCORE = new EventParam("score");
        public static final EventParam TOTAL_AMOUNT = new EventParam("total_amount");
        public static final EventParam SUCCESS = new EventParam("success");
        public static final EventParam ITEM_ID = new EventParam("item_id");
        public static final EventParam CURRENCY_TYPE = new EventParam("currency_type");
        public static final EventParam METHOD = new EventParam("method");

        /** The name the parameter is reported under. */
        public final String name;

        /**
         * The constructor is private, so the constants above are the only instances. As keys they
         * compare by identity.
         */
        private EventParam(String name) {
            this.name = name;
        }

        /**
         * Agent.logEvent turns keys into strings with String.valueOf, so this name is what a
         * standard parameter is reported under.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The parameters given with a standard event, keyed by {@link EventParam} or by a custom name.
     */
    public static class EventParams {
        /**
         * An EventParam and a custom String with the same name are separate keys here. Once
         * logEvent turns keys into strings they collapse into one, and only one of the two values
         * survives.
         */
        private final Map<Object, Object> params = new HashMap<>();

        /**
         * Puts a standard parameter.
         */
        public EventParams putString(EventParam param, String value) {
            // Putting the same parameter again replaces its earlier value.
            params.put(param, value);
            return this;
        }

        /**
         * Puts a custom parameter.
         */
        public EventParams putString(String name, String value) {
            params.put(name, value);
            return this;
        }

        /**
         * @return the parameters put so far.
         */
        public Map<Object, Object> getParams() {
            // This is the live map, not a copy, so later puts on this object show through.
            return params;
        }
    }
}
