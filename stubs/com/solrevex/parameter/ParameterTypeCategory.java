// Stand-in for the SolreVex host: a parameter whose value is one of a fixed list of categories.
package com.solrevex.parameter;

public class ParameterTypeCategory extends ParameterType {

    private final String[] categories;
    private final int defaultIndex;

    public ParameterTypeCategory(String key, String description, String[] categories, int defaultIndex) {
        super(key, description, true);
        this.categories = categories.clone();
        this.defaultIndex = defaultIndex;
    }

    @Override
    public String getDefaultValueAsString() {
        return categories[defaultIndex];
    }

    // A set value may be a category name or its index.
    @Override
    public String normalizeValue(String value) {
        try {
            int index = Integer.parseInt(value.trim());
            if (index >= 0 && index < categories.length) {
                return categories[index];
            }
        } catch (NumberFormatException e) {
            // not an index: the value is the category name
        }
        return value;
    }
}
