// Stand-in for the SolreVex host: base of all operators, with ports, parameters, process and log.
package com.solrevex.operator;

import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Operator {

    // Initialised here so that subclass field initialisers can already create ports.
    private final InputPorts inputPorts = new InputPorts();
    private final OutputPorts outputPorts = new OutputPorts();
    private final MDTransformer transformer = new MDTransformer();
    private final Map<String, String> parameters = new HashMap<>();
    private final Log log = new Log();
    private final OperatorDescription description;
    private Process process;

    public Operator(OperatorDescription description) {
        this.description = description;
    }

    public OperatorDescription getOperatorDescription() {
        return description;
    }

    public InputPorts getInputPorts() {
        return inputPorts;
    }

    public OutputPorts getOutputPorts() {
        return outputPorts;
    }

    public MDTransformer getTransformer() {
        return transformer;
    }

    public List<ParameterType> getParameterTypes() {
        return new ArrayList<>();
    }

    public void setParameter(String key, String value) {
        parameters.put(key, value);
    }

    /**
     * In this stub the lookup order is: a set value (normalised when a ParameterType with that key
     * is declared), then the declared default, then null for an optional type, else
     * UndefinedParameterError. A key with no declared type and no value throws at once.
     */
    public String getParameterAsString(String key) throws UndefinedParameterError {
        ParameterType type = null;
        for (ParameterType t : getParameterTypes()) {
            if (t.getKey().equals(key)) {
                type = t;
            }
        }
        String value = parameters.get(key);
        if (value != null) {
            return type == null ? value : type.normalizeValue(value);
        }
        if (type == null) {
            throw new UndefinedParameterError(key);
        }
        if (type.getDefaultValueAsString() != null) {
            return type.getDefaultValueAsString();
        }
        if (type.isOptional()) {
            return null;
        }
        throw new UndefinedParameterError(key);
    }

    public boolean getParameterAsBoolean(String key) throws UndefinedParameterError {
        return Boolean.parseBoolean(getParameterAsString(key));
    }

    public RepositoryLocation getParameterAsRepositoryLocationFolder(String key) throws UserError {
        String value = getParameterAsString(key);
        if (value == null) {
            throw new UndefinedParameterError(key);
        }
        try {
            return new RepositoryLocation(value);
        } catch (IllegalArgumentException e) {
            throw new UserError("Parameter '" + key + "' is not a repository location: " + value);
        }
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public Process getProcess() {
        if (process == null) {
            process = new Process();
        }
        return process;
    }

    public Log getLog() {
        return log;
    }

    public void log(String msg, int level) {
        log.log(msg, level);
    }

    public abstract void doWork() throws OperatorException;

    public void execute() throws OperatorException {
        doWork();
    }
}
