/*
 * Defines the four model stage names; STAGES gathers all of them in a fixed order, with None
 * placed last.
 */
package com.solrevex.extension.mlflow.utility;

public class Constants {

    public static final String STAGE_NONE = "None";
    public static  final String STAGE_STAGING = "Staging";
    public static  final String STAGE_PRODUCTION = "Production";
    public static  final String STAGE_ARCHIVED = "Archived";
    public static final String[] STAGES = new String[]{STAGE_STAGING, STAGE_PRODUCTION, STAGE_ARCHIVED, STAGE_NONE};
}
