package com.quatalor.model;

/**
 * The tables of a connector source (MetaList) chosen for a sync into a target database
 * (DbMetaHandler's sync_dbmeta).
 */
public class ExportTarget extends MetaList {
}
