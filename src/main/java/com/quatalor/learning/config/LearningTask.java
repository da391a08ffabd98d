/*
 * Runs one structure-learning job over a case database: it loads the file with a reader chosen by
 * format, builds default settings for every variable, filters and preprocesses the data, then
 * learns a network either to completion or stepwise. In automatic mode run() learns fully and lays
 * nodes out by depth; otherwise it keeps an EditProposalCollector, lays nodes on a circle and
 * attaches the proposed edits, and finishLearning() completes the job later. Both paths name the
 * network after the data file and hand it, with a fresh LearningResult, to the writer. The
 * database, settings and learning manager are set by run(), so run() must precede
 * finishLearning().
 */
package com.quatalor.learning.config;

import com.quatalor.analytics.bayes.learning.LearningWriter;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.data.EditResult;
import com.quatalor.model.data.LearningResult;

import java.awt.geom.Point2D;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openmarkov.core.exception.NodeNotFoundException;
import org.openmarkov.core.io.database.CaseDatabase;
import org.openmarkov.core.io.database.CaseDatabaseReader;
import org.openmarkov.core.io.database.plugin.CaseDatabaseManager;
import org.openmarkov.core.model.network.Node;
import org.openmarkov.core.model.network.ProbNet;
import org.openmarkov.core.model.network.Variable;
import org.openmarkov.core.model.network.VariableType;
import org.openmarkov.learning.algorithm.hillclimbing.HillClimbingAlgorithm;
import org.openmarkov.learning.algorithm.scoreAndSearch.metric.Metric;
import org.openmarkov.learning.algorithm.scoreAndSearch.metric.annotation.MetricManager;
import org.openmarkov.learning.core.LearningManager;
import org.openmarkov.learning.core.algorithm.LearningAlgorithm;
import org.openmarkov.learning.core.exception.UnobservedVariablesException;
import org.openmarkov.learning.core.preprocess.Discretization;
import org.openmarkov.learning.core.preprocess.FilterDatabase;
import org.openmarkov.learning.core.preprocess.MissingValues;
import org.openmarkov.learning.core.util.ModelNetUse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LearningTask {
	private static final Logger LOGGER = LoggerFactory.getLogger(LearningTask.class);
	private LearningWriter writer = null;
	private ProbNet priorNet = null;
	private CaseDatabase database = null;

	private String dataPath;

	private String algorithmName;

	/** Stores if each variable is numeric or not */
	private boolean[] numericVars;

	private boolean useStartLearn = false,
			/** Model Net Use Options */
			allowLinkAddition = false, allowLinkRemoval = false, allowLinkInversion = false,
			interactiveDo = false;
	/**
	 * Derived from config.learnMode in the constructor; selects full learning or edit collection
	 * in run().
	 */
	private boolean automatic = true;
	private String fileFormat = null;

	/** Settings of each variable of the case database */
	private List<VariableSetting> variableSettings = null;
	private LearningConfig config;

	/**
	 * Set only by run() in non-automatic mode; finishLearning() depends on it.
	 */
	private EditProposalCollector editCollector;

	/**
	 * Created by run() and reused by finishLearning() to fetch the learned network.
	 */
	private LearningManager learningManager = null;

	/**
	 * @param writer
	 *            writer of the learned network and result
	 * @param configFile
	 *            case database file
	 * @param fileFormat
	 *            file format
	 * @param config
	 *            learning configuration
	 */
	public LearningTask(LearningWriter writer, String configFile, String fileFormat, LearningConfig config) {
		this.writer = writer;
		// The configFile argument is kept as the case database path; loadDatabase reads it and
		// nameNetwork derives the network name from it.
		this.dataPath = configFile;
		this.fileFormat = fileFormat;

		this.algorithmName = config.algorithm;
		// config.learnMode must be non-null here; any value other than "automatic" selects
		// stepwise mode.
		automatic = config.learnMode.equals("automatic");
		this.config = config;
	}

	/**
	 * @return the editCollector
	 */
	public EditProposalCollector getEditCollector() {
		return editCollector;
	}

	/**
	 * Main method of this task, it executes the data learning.
	 * 
	 * @return {@link LearningResult} add information about the result of that
	 *         task.
	 */
	public LearningResult run() throws GenericException {

		LearningResult result = null;

		ModelNetUse modelNetUse = null;
		// loadDatabase returns silently on an empty path, so this check is what turns it into an
		// error.
		if (dataPath == null || dataPath.equals("")) {
			LOGGER.error("Learning.MustLoadACaseDatabase");
			throw new GenericException("Learning.MustLoadACaseDatabase");
		}
		loadDatabase(dataPath, fileFormat);
		// Uses the settings initVariables built; since every setting starts selected, all database
		// variables are chosen.
		List<Variable> selectedVars = selectedVariables();
		if (selectedVars.isEmpty()) {
			LOGGER.error("Learning.MustChooseVariables");
			throw new GenericException("Learning.MustChooseVariables");
		}
		CaseDatabase preprocessedCaseDatabase = null;
		try {
			// The pipeline runs inside out: filter to the selected variables, apply missing-value
			// handling, then discretize with per-variable options and interval counts.
			preprocessedCaseDatabase = Discretization.process(MissingValues.process(
					FilterDatabase.filter(database, selectedVars),
					missingValueOptions()), discretizationOptions(),
					discretizationIntervals(), this.priorNet);
		} catch (Exception e) {
			// The error is logged and passed to the caller as a GenericException.
			LOGGER.error("Learning.ErrorPreprocessing", e);
			throw new GenericException(e);
		}
		if (preprocessedCaseDatabase != null) {
			EditResult editResult = null;
			// Model-net options exist only with a prior network; otherwise modelNetUse stays null,
			// which the layout checks below treat as no model net.
			if (priorNet != null) {
				modelNetUse = new ModelNetUse(true,
						useStartLearn, allowLinkAddition, allowLinkRemoval,
						allowLinkInversion, interactiveDo);
			}
			try {
				learningManager = new LearningManager(
						preprocessedCaseDatabase, algorithmName, priorNet,
						modelNetUse);
				LearningAlgorithm algorithm = null;
				/* Sets the needed options in the algorithm */
				if (algorithmName.equals("Hill climbing")) {
					String metricName = config.metric;
					double alpha = config.alpha;
					algorithm = createHillClimbing(
							learningManager.getLearnedNet(),
							preprocessedCaseDatabase, metricName, alpha);
				} else {
					algorithm = learningManager.getAlgorithmInstance(algorithmName);
				}

				if (algorithm == null) {
					throw new InvalidParameterException(
							"Unable to instance learning algorithm "
									+ algorithmName);
				}
				long t0 = System.currentTimeMillis();
				learningManager.init(algorithm);

				/* Learning networks */
				long t1;
				if (automatic) {
					learningManager.learn();
					t1 = System.currentTimeMillis();
					LOGGER.info("Learning.LearningFinished {}",
							formatDuration(t1 - t0));
					// Depth layout is skipped when a model net supplies the structure.
					if (modelNetUse == null || !modelNetUse.isUseModelNet()) {
						layoutByDepth(learningManager.getLearnedNet());
					}
				} else {
					// The collector queries proposals immediately, so its result can be captured
					// and returned by this call.
					editCollector = new EditProposalCollector(learningManager);
					// Circle layout is skipped when node positions come from the model net.
					if (modelNetUse == null || !modelNetUse.isUseNodePositions()) {
						layoutCircle(learningManager.getLearnedNet());
					}
					editResult = editCollector.buildResult();
				}
				ProbNet learnedNet = learningManager.getLearnedNet();
				nameNetwork(learnedNet);
				writer.writeNetwork(learnedNet);
				result = new LearningResult();
				// The edit result is attached only after writeResult has been called with this
				// object.
				writer.writeResult(result);
				if (editResult != null) {
					result.editResult = editResult;
				}
			} catch (UnobservedVariablesException e) {
				String message = "Learning.Error.LatentVariables :"
						+ e.getUnobservedVariables();
				LOGGER.error(message);
				throw new GenericException(message);
			} catch (Exception e) {
				LOGGER.error("Learning.Error:", e);
				throw new GenericException(e);
			} catch (OutOfMemoryError e) {
				LOGGER.error("Learning.Error.OutOfMemory");
				throw e;
			}
		}
		if (result != null) {
			result.finish();
		}
		return result;
	}

	/**
	 * Completes the learning and writes the learned network and the result
	 * 
	 * @return
	 * @throws GenericException
	 */
	public LearningResult finishLearning() throws GenericException {
		// Needs a prior run() in non-automatic mode, where editCollector and learningManager are
		// set; if the collector found no edits, learn() does nothing and the current network is
		// written.
		editCollector.learn();
		ProbNet learnedNet = learningManager.getLearnedNet();
		nameNetwork(learnedNet);
		writer.writeNetwork(learnedNet);
		LearningResult result = new LearningResult();
		writer.writeResult(result);
		return result;
	}

	/**
	 * @param learnedNet
	 * @param database
	 * @param metricName
	 * @param alpha
	 * @return a hill climbing algorithm using the named metric
	 */
	public LearningAlgorithm createHillClimbing(ProbNet learnedNet, CaseDatabase database, String metricName, double alpha)
			throws GenericException {
		MetricManager metricManager = new MetricManager();
		Metric metric = null;

		try {
			// Every public constructor of the named metric class is tried: one taking a single
			// primitive double receives alpha, a no-argument one is called plainly, and if both
			// exist the last match in getConstructors order wins. If none matches, metric stays
			// null.
			for (Constructor<?> constuctor : metricManager.getMetricByName(metricName).getConstructors()) {
				Class<?>[] parameters = constuctor.getParameterTypes();
				if (parameters.length == 1 && parameters[0] == Double.TYPE) {
					metric = (Metric) constuctor.newInstance(alpha);
				} else if (parameters.length == 0) {
					metric = (Metric) constuctor.newInstance();
				}
			}
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			LOGGER.error("error get hill climbing algorithm instance!", e);
			throw new GenericException(e);
		}

		// alpha goes both to the metric, when it accepts it, and to the algorithm.
		return new HillClimbingAlgorithm(learnedNet, database, alpha, metric);
	}

	/**
	 * Places the nodes in layers, nodes without children at the bottom
	 * 
	 * @param network
	 */
	@SuppressWarnings("unchecked")
	private void layoutByDepth(ProbNet network) {
		double minY = 0, maxY = 600, minX = 100, maxX = 800, x, y;

		double width, deltaY;
		// Layers are peeled from a copy so removing nodes leaves the real network intact;
		// coordinates are then set on the original, looked up by name.
		ProbNet net = network.copy();
		List<Node> nodes;
		List<List<Node>> levels = new ArrayList<List<Node>>();

		/* Obtain layers */
		while (!net.getNodes().isEmpty()) {
			nodes = new ArrayList<Node>();
			for (Node node : net.getNodes()) {
				if (node.getChildren().isEmpty()) {
					nodes.add(node);
				}
			}
			for (Node node : nodes) {
				net.removeNode(node);
			}
			levels.add(nodes);
		}

		// Example: three levels give deltaY 200, so leaves sit at y 600, the middle level at 400
		// and roots at 200.
		deltaY = (maxY - minY) / levels.size();

		y = maxY;
		for (List<Node> levelNodes : levels) {
			x = minX;
			// Each level spreads over 700 units: two nodes give width 350, placing them at x 100
			// and 450.
			width = (maxX - minX) / levelNodes.size();
			for (Node node : levelNodes) {
				Node networkNode = null;
				try {
					networkNode = network.getNode(node.getName());
					networkNode.setCoordinateX(x);
					networkNode.setCoordinateY(y);
				} catch (NodeNotFoundException e) {
					// Ignored
				}
				x += width;
			}
			y -= deltaY;
		}

	}

	/**
	 * Places nodes evenly on a circle, starting at the top and going clockwise in screen
	 * coordinates where y grows downward; an empty network is left untouched.
	 */
	private void layoutCircle(ProbNet network) {
		List<Node> nodos = network.getNodes();
		// The radius grows by 2 per node; 4 nodes give radius 258 and centre (358, 358), putting
		// node 0 at (358, 100) and node 1 at (616, 358).
		final double radius = 250 + nodos.size() * 2;
		final double internalMargin = 100;
		final Point2D CENTRO = new Point2D.Double(radius + internalMargin, radius + internalMargin);

		for (int i = 0; i < nodos.size(); i++) {
			double angle = (2 * Math.PI * i) / nodos.size();
			nodos.get(i).setCoordinateX(CENTRO.getX() + Math.sin(angle) * radius);
			nodos.get(i).setCoordinateY(CENTRO.getY() - Math.cos(angle) * radius);
		}
	}

	/**
	 * @return the selected variables of the database
	 */
	private List<Variable> selectedVariables() {
		List<Variable> result = new ArrayList<Variable>();
		// Settings carry database variable names, so each selected setting is resolved back to its
		// variable by name.
		for (int i = 0; i < variableSettings.size(); i++) {
			if (variableSettings.get(i).isSelected()) {
				result.add(database.getVariable(variableSettings.get(i)
						.getName()));
			}
		}
		return result;
	}

	/**
	 * Returns a hash map with one entry per each selected variable that uses
	 * missing values, where the key is the variable's name and the value is a
	 * {@link MissingValues.Option}.
	 * 
	 * @return
	 */
	private Map<String, MissingValues.Option> missingValueOptions() {
		Map<String, MissingValues.Option> result = new HashMap<String, MissingValues.Option>();
		// With the defaults from initVariables no setting handles missing values, so the map comes
		// back empty.
		for (int i = 0; i < variableSettings.size(); i++) {
			if (variableSettings.get(i).isSelected()
					&& variableSettings.get(i).usesMissingValues()) {
				String name = variableSettings.get(i).getName();
				result.put(name, MissingValues.Option.valueOf(name));
			}
		}
		return result;
	}

	/**
	 * Returns a hash map with one entry per each selected variable that has a
	 * discretization, where te key is the variable's name and the value is a
	 * {@link Discretization.Option}.
	 * 
	 * @return
	 */
	private Map<String, Discretization.Option> discretizationOptions() {
		Map<String, Discretization.Option> result = new HashMap<String, Discretization.Option>();
		// Default settings carry the NONE option string, so every selected variable gets an entry
		// mapping to NONE.
		for (int i = 0; i < variableSettings.size(); i++) {
			if (variableSettings.get(i).isSelected()
					&& variableSettings.get(i).getDiscretization() != null) {
				result.put(variableSettings.get(i).getName(),
						Discretization.Option.valueOf(variableSettings.get(i)
								.getDiscretization()));
			}
		}
		return result;
	}

	private Map<String, Integer> discretizationIntervals() {
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (int i = 0; i < variableSettings.size(); i++) {
			if (variableSettings.get(i).isSelected()) {
				int intervals = variableSettings.get(i).getIntervals();
				// Non-positive counts are left out; the default of 2 means every selected variable
				// gets an entry.
				if (intervals > 0) {
					result.put(variableSettings.get(i).getName(), intervals);
				}
			}
		}
		return result;
	}

	private void loadDatabase(String dataPath, String fileFormat) throws GenericException {
		if (dataPath == null || dataPath.equals("")) {
			return;
		}

		CaseDatabaseManager caseDatabaseManager = new CaseDatabaseManager();
		// An unknown format is logged and passed to the caller as an error.
		CaseDatabaseReader reader = caseDatabaseManager.getReader(fileFormat);
		if (reader == null) {
			LOGGER.error("Learning.IncorrectCaseDatabaseFileFormat");
			throw new GenericException("Learning.IncorrectCaseDatabaseFileFormat");
		}
		try {
			if (this.dataPath != null) {
				database = reader.load(this.dataPath);
				// Settings are rebuilt for each loaded database, replacing any earlier ones.
				initVariables();
			}
		} catch (IOException e) {
			LOGGER.error("error on load case file!", e);
			throw new GenericException(e);
		}
	}

	/**
	 * Initialize variable settings for a brand new database
	 */
	private void initVariables() {
		if (database != null) {

			// numericVars is indexed in the same order as database.getVariables().
			numericVars = new boolean[database.getVariables().size()];
			int numVar = 0;
			this.variableSettings = new ArrayList<VariableSetting>();
			for (Variable variable : database.getVariables()) {
				// Every variable starts selected, with no missing-value handling, discretization
				// NONE and 2 intervals.
				boolean selected = true;
				String name = variable.getName();
				VariableSetting vs = new VariableSetting(name, selected);
				variableSettings.add(vs);
				numericVars[numVar] = Discretization.isNumeric(variable);

				if (priorNet != null) {
					try {
						if (priorNet.getNode(variable.getName())
								.getVariable().getVariableType() == VariableType.DISCRETIZED) {
						}
					} catch (NodeNotFoundException e) {
						// Ignored
					}
				}

				numVar++;
			}
		}
	}

	/**
	 * @param millis
	 * @return the duration as minutes, seconds and milliseconds
	 */
	private static String formatDuration(long millis) {
		StringBuilder string = new StringBuilder();
		// Example: 125300 ms gives 2 minutes, 5300 ms left, 5 seconds and 300 ms, written as 2' 5"
		// 300 ms.
		int minutes = (int) (millis / 60000);
		long seconds = millis - minutes * 60000;
		int secs = (int) (seconds / 1000);
		string.append(minutes + "' " + secs + "\" " + (seconds - secs * 1000)
				+ " ms.");
		return string.toString();
	}

	/**
	 * Names the network after the case database file
	 * 
	 * @param learnedNet
	 */
	private void nameNetwork(ProbNet learnedNet) {
		// Example: /data/cases.csv becomes cases, then casesLearning.NetSuffix; only '/' separates
		// directories, and a name starting with a dot keeps it because the dot index must be
		// positive.
		String network = dataPath.substring(dataPath.lastIndexOf('/') + 1);
		if (network.indexOf('.') > 0) {
			network = network.substring(0, network.indexOf("."));
		}
		network = network + "Learning.NetSuffix";
		learnedNet.setName(network);
	}

	/**
	 * Class for storing user configurations for any variable
	 * 
	 */
	private class VariableSetting {
		private String name = null;
		private boolean selected = true;
		private boolean handleMissing = false;
		private String discretization = Discretization.Option.NONE.toString();
		private int intervals = 2;

		/**
		 * @param name
		 * @param selected
		 */
		public VariableSetting(String name, boolean selected) {
			super();
			this.name = name;
			this.selected = selected;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the selected
		 */
		public boolean isSelected() {
			return selected;
		}

		/**
		 * @return the handleMissing
		 */
		public boolean usesMissingValues() {
			return handleMissing;
		}

		/**
		 * @return the discretization
		 */
		public String getDiscretization() {
			return discretization;
		}

		/**
		 * @return the intervals
		 */
		public int getIntervals() {
			return intervals;
		}

	}

}
