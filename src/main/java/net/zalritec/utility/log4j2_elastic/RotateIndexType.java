package net.zalritec.utility.log4j2_elastic;

/**
 * How the appender's index name rotates: NO keeps the index as given, DAY and HOUR append the UTC
 * date as index-yyyy.MM.dd and index-yyyy.MM.dd.HH.
 */
public enum RotateIndexType {
    NO, DAY, HOUR
}
