/*
 * Jackson model of a notebook document with its format version, metadata and list of cells;
 * unknown keys are ignored when reading and null fields are left out when writing.
 */
package com.quatalor.jupyter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Notebook {

    /**
     * These defaults are what a new Notebook writes; a file read in replaces them with its own
     * values.
     */
    @JsonProperty("nbformat")
    public int formatVersion = 4;

    @JsonProperty("nbformat_minor")
    public int minorVersion = 2;

    @JsonProperty("metadata")
    public Metadata notebookMetadata = new Metadata();

    @JsonProperty("cells")
    public List< NotebookCell > cells = new ArrayList<>();

    @JsonIgnore
    public int countCodeCells() {

        int num = 0;

        for (int x = 0; x < cells.size(); x++) {

            if (cells.get(x).cellType.equals("code"))
                ++num;
        }

        return num;
    }
}
