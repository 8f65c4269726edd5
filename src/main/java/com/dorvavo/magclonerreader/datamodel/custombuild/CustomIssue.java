package com.dorvavo.magclonerreader.datamodel.custombuild;

/**
 * A custom edition. The reader only asks whether it has one.
 */
public class CustomIssue {
}
