// Stand-in for the SolreVex host: metadata of a collection, holding the metadata of its elements.
package com.solrevex.operator.ports.metadata;

public class CollectionMetaData extends MetaData {

    private final MetaData element;

    public CollectionMetaData(MetaData element) {
        this.element = element;
    }

    public MetaData getElementMetaData() {
        return element;
    }
}
