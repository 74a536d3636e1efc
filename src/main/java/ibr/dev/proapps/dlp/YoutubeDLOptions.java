/*
 * Ordered multimap from command-line option to its arguments, flattened into an argument list by
 * buildOptions. An empty string stands for a flag without a value. Keys keep the order in which
 * each was first added, and repeated adds of a key append to its list.
 */
package ibr.dev.proapps.dlp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class YoutubeDLOptions {

    /**
     * Later values for a key stay grouped at that key's first position instead of being placed by
     * call order.
     */
    private final Map<String, List<String>> options = new LinkedHashMap<>();

    public YoutubeDLOptions addOption(String option, String value) {
        if (!options.containsKey(option)) {
            List<String> list = new ArrayList<>();
            list.add(value);
            options.put(option, list);
        } else {
            options.get(option).add(value);
        }
        return this;
    }

    public YoutubeDLOptions addOption(String option, Number value) {
        if (!options.containsKey(option)) {
            List<String> list = new ArrayList<>();
            list.add(value.toString());
            options.put(option, list);
        } else {
            options.get(option).add(value.toString());
        }
        return this;
    }

    /**
     * Adding the same flag twice makes buildOptions emit it twice.
     */
    public YoutubeDLOptions addOption(String option) {
        if (!options.containsKey(option)) {
            List<String> list = new ArrayList<>();
            list.add("");
            options.put(option, list);
        } else {
            options.get(option).add("");
        }
        return this;
    }

    /**
     * Only the first value is looked at. Null means the option is absent or was first added as a
     * bare flag.
     */
    public String getArgument(String option) {
        if (!options.containsKey(option)) return null;

        String arg = options.get(option).get(0);

        if (arg.isEmpty()) return null;

        return arg;
    }

    /**
     * Returns the stored list itself, so changes to it change the options.
     */
    public List<String> getArguments(String option) {
        if (!options.containsKey(option)) return null;
        return options.get(option);
    }

    public boolean hasOption(String option) {
        return options.containsKey(option);
    }

    /**
     * After adding ("-f","best"), ("--no-mtime") and ("-f","worst"), this yields
     * ["-f","best","-f","worst","--no-mtime"].
     */
    public List<String> buildOptions() {
        List<String> optionsList = new ArrayList<>();

        for (Map.Entry<String, List<String>> option : options.entrySet()) {
            String key = option.getKey();
            for (String arg : option.getValue()) {
                optionsList.add(key);
                // An empty value is the flag marker, so adding ("-o","") also emits just "-o".
                if (!arg.isEmpty()) optionsList.add(arg);
            }
        }

        return optionsList;
    }

}
