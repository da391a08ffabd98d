/*
 * Turns a ModelTable into a list of aliased column descriptors, a lookup map keyed by column
 * reference, and resolved relations, loading each column's full metadata through the
 * RequestHandler. Columns whose metadata has type 15, or type 100 with raw code 15, load as a
 * ModelTable. When that table holds a reference from the engine's supported set, it is taken out
 * of the column list. It is then merged into this model if its connection key matches, or built as
 * a nested ModelBuilder in the sub-model list if not. Aliases are "n" plus a counter that is
 * passed into each sub-model and read back afterwards, so alias numbers do not collide. The
 * ModelTable passed in is changed in place.
 */
package com.quatalor.igc.query.parser;

import com.quatalor.exceptions.GenericException;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.IndexInfo;
import com.quatalor.model.ModelTable;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelBuilder {

	private static final Logger LOG = LoggerFactory.getLogger(ModelBuilder.class);

	private Map<String, IndexInfo> columnsByName;
	private List<IndexInfo> columns;
	private List<ModelRelation> relations;
	private List<ModelBuilder> subModels;
	public String modelName = null;

	/**
	 * Counter behind every generated alias. It starts at 10 unless the constructor gets a positive
	 * value, and nextAlias post-increments it.
	 */
	private int nextId = 10;

	public ModelBuilder() {
		initCollections();
	}

	/**
	 * Builds at once. A zero or negative nextIdValue keeps the default start of 10.
	 */
	public ModelBuilder(Connection conn, UserSession us, RequestHandler mr, ModelTable modt, Set<String> engineTypesSupported, int nextIdValue) throws GenericException {
		if (nextIdValue > 0) {
			nextId = nextIdValue;
		}

		// build adds into columns, columnsByName and relations, so they have to exist before it
		// runs or it fails with a NullPointerException.
		initCollections();		// must be called in the beginning
		build(conn, us, mr, modt, engineTypesSupported);

	}

	private void initCollections() {
		columnsByName = new HashMap<>();
		columns = new ArrayList<>();
		relations = new ArrayList<>();
	}

	public List<IndexInfo> getColumns() {
		return columns;
	}

	public Map<String, IndexInfo> getColumnsByName() {
		return columnsByName;
	}

	public List<ModelRelation> getRelations() {
		return relations;
	}

	/**
	 * Stays null until a column on a different connection needs a sub-model, so callers must
	 * handle a null result.
	 */
	public List<ModelBuilder> getSubModels() {
		return subModels;
	}

	/**
	 * Columns go through three passes. The first walks backwards, loading metadata and pulling out
	 * supported tables; type 105 entries only get an alias. The second appends the same-connection
	 * tables. The third fills missing aliases and the lookups. Relations come last.
	 */
	private void build(Connection conn, UserSession us, RequestHandler mr, ModelTable modt, Set<String> engineTypesSupported) throws GenericException {

		// Populate columns by name and make renamed set of columns.
		if (modt.columns != null) {
			// before we process columns; process custom measures

			List<ModelTable> localSubModels = new ArrayList<>();

			// Walking backwards means remove(i) shifts only entries already visited. It also hands
			// out aliases from last to first: with nextId 10 and two unaliased type 5 columns, the
			// last gets n10 and the first n11.
			for (int i = modt.columns.size() - 1; i >= 0; i--) {
				if (modt.columns.get(i).type == 105) {
					// custom measure
					if (modt.columns.get(i).alias == null) {
						modt.columns.get(i).alias = "n" + nextAlias();
					}
					continue;
				}
				MetadataObject iter = mr.findMetadata(conn, us, modt.columns.get(i).ref, false);
				if (iter != null) {

					if ((iter.metaType == 5) || (iter.metaType == 72)) {
						// compose table information

						IndexInfo mt = (IndexInfo) mr.loadObject(conn, us, iter, 3);
						if (modt.columns.get(i).alias == null) {
							modt.columns.get(i).alias = "n" + nextAlias();
						}
						mt.alias = modt.columns.get(i).alias;
						mt.ref = modt.columns.get(i).ref;
						// The loaded descriptor keeps the table's alias and ref, so the final pass
						// keys it by the reference the table used.
						modt.columns.set(i, mt); // replace attribute info with the loaded one

					}
					else if ((iter.metaType == 15) || (iter.metaType == 100 && iter.getRawTypeCode() == 15)) {
						// check if it is one of the supported types for the engine
						LOG.debug("multi cubemodel mode!");

						ModelTable cube = (ModelTable) mr.loadObject(conn, us, iter, 3);
						boolean olapFound = false;
						// A null supported set, as nested builders receive, never matches, so
						// inside a sub-model such columns stay in place unchanged.
						if (engineTypesSupported != null && cube.columns != null) {
							int x = cube.columns.size();
							for (int f = 0; f < x; f++) {
								if (engineTypesSupported.contains(cube.columns.get(f).ref)) {
									olapFound = true;		// the cube holds a column the engine supports
									break;
								}
							}
						}
						if (olapFound) {		// only cubes with a supported column are applied
							modt.columns.remove(i);		// remove cube column from the original model
							String k = cube.getConnectionKey(conn, mr, us);
							String k2 = modt.getConnectionKey(conn, mr, us);
							// A null key counts as a different connection, so the table gets its
							// own sub-model.
							if (k == null || !k.equals(k2)) {
								// needs data mashing!
								LOG.debug("data mashing needed!");

								if (subModels == null) {
									subModels = new ArrayList<>();
								}
								// Example: with nextId at 12 the sub-model starts at 22; if it
								// hands out n22 to n25, reading its counter without incrementing
								// gives 26, and this builder continues from there.
								nextId = nextId + 10;	// create gap to avoid alias overlap
								ModelBuilder mb = new ModelBuilder(conn, us, mr, cube, null, nextId);
								nextId = mb.nextIdValue(false);	// continue after the sub-model aliases
								subModels.add(mb);
							}
							else {
								LOG.debug("same database connections");
								// merge this into a current model
								localSubModels.add(cube);
							}
						}
					}
				}
			}

			// local submodels exist

			if (!localSubModels.isEmpty()) {
				int sz = localSubModels.size();
				for (int i = 0; i < sz; i++) {
					ModelTable mt = localSubModels.get(i);

					// A table reaches this list only after a supported column was found in it, so
					// its column list is not null.
					int ex = mt.columns.size();
					LOG.debug(" -- merging submodel to model : {} : {}", mt.name, ex);
					for (int m = 0; m < ex; m++) {
						MetadataObject iter = mr.findMetadata(conn, us, mt.columns.get(m).ref, false);
						// Only entries whose metadata has type 5 or 72 are copied; the merged
						// table's other entries are dropped. They are appended after the first
						// pass, so their aliases follow every alias handed out there.
						if (iter != null && (iter.metaType == 5 || iter.metaType == 72)) {
							// compose table information
							IndexInfo mt2 = (IndexInfo) mr.loadObject(conn, us, iter, 3);
							if (mt.columns.get(m).alias == null) {
								mt.columns.get(m).alias = "n" + nextAlias();
							}
							mt2.alias = mt.columns.get(m).alias;
							mt2.ref = mt.columns.get(m).ref;
							modt.columns.add(mt2);
						}
					}

					// merge relations
					if (mt.relations != null) {
						if (modt.relations == null) {
							modt.relations = new ArrayList<>();
						}
						int rsz = mt.relations.size();
						for (int m = 0; m < rsz; m++) {
							modt.relations.add(mt.relations.get(m));
						}
					}

				}
			}

			// Columns still without an alias, such as one whose metadata lookup returned null, get
			// one here. Duplicate refs keep both entries in columns but only the last one in
			// columnsByName.
			int size = modt.columns.size();
			for (int i = 0; i < size; i++) {
				IndexInfo col = modt.columns.get(i);
				String key = col.ref;
				if (col.alias == null) {
					col.alias = "n" + nextAlias();
				}

				columnsByName.put(key, col);
				columns.add(col);
			}
		}

		if (modt.relations != null) {
			int size = modt.relations.size();
			for (int i = 0; i < size; i++) {
				// Must follow the column pass, since ModelRelation is given the filled
				// columnsByName.
				ModelRelation rl = new ModelRelation(modt.relations.get(i), columnsByName);
				relations.add(rl);
			}
		}
	}

	private int nextAlias() {
		return nextIdValue(true);
	}

	/**
	 * With inc true, it returns the current value and then advances it. With false, it only reads
	 * the value, as the parent does after building a sub-model.
	 */
	public int nextIdValue(boolean inc) {
		if (inc) {
			return nextId++;
		}
		return nextId;
	}

	/**
	 * The next generated alias uses nid directly.
	 */
	public void setNextId(int nid) {
		this.nextId = nid;
	}

}
