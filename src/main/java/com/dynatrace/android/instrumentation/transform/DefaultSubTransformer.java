/*
 * Runs each method through the instruction, method and lambda instrumentors in that order, and
 * does nothing at class level. The constructor builds all three instrumentors once from the same
 * sensor lists and class loader. The two sensor group lists are also kept for reporting keys:
 * generateIncrementalStateKeys appends the keys of groups that match a class, and getAllKeys lists
 * every key, with instruction groups before method groups.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.instrumentor.InstructionInstrumentor;
import com.dynatrace.android.instrumentation.transform.instrumentor.LambdaInstrumentor;
import com.dynatrace.android.instrumentation.transform.instrumentor.MethodInstrumentor;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class DefaultSubTransformer implements SubTransformer {

    private String name;

    private List<SensorGroup<InstructionSensor>> instructionSensors;

    private List<SensorGroup<MethodSensor>> methodSensors;

    private InstructionInstrumentor instructionInstrumentor;

    private MethodInstrumentor methodInstrumentor;

    private LambdaInstrumentor lambdaInstrumentor;

    public DefaultSubTransformer(String name, List<SensorGroup<InstructionSensor>> instructionSensor,
            List<SensorGroup<MethodSensor>> methodSensor, ClassLoader rootClassLoader, boolean verify) {

        this.name = name;
        this.instructionSensors = instructionSensor;
        this.methodSensors = methodSensor;

        // The verify flag goes only to the instruction and lambda instrumentors; the method
        // instrumentor is built from the method sensors alone.
        instructionInstrumentor = new InstructionInstrumentor(rootClassLoader, instructionSensor, verify);
        methodInstrumentor = new MethodInstrumentor(methodSensor);
        lambdaInstrumentor = new LambdaInstrumentor(rootClassLoader, instructionSensor, methodSensor, verify);
    }

    @Override
    public String getName() {
        return name;
    }

    /*
     * False is always returned, as there is no class instrumentor in the default transformation
     */
    @Override
    public boolean transformClass(Class<?> target, ClassNode classNode, ExclusionManager exclusionManager) {
        return false;
    }

    @Override
    public boolean transformMethod(Class<?> target, ClassNode classNode, MethodNode methodNode,
            ExclusionManager exclusionManager) {

        // Need to explicitly use bitwise or to ensure that each transform method gets executed
        // and that the transformer has a chance to do its transformation
        boolean changed = instructionInstrumentor.transformMethod(methodNode, exclusionManager);
        changed |= methodInstrumentor.transformMethod(target, methodNode);
        // The lambda instrumentor runs last and works on the same method node, which the two
        // instrumentors before it may already have changed.
        changed |= lambdaInstrumentor.transformMethod(classNode, methodNode, exclusionManager);
        return changed;
    }

    @Override
    public boolean generateIncrementalStateKeys(List<String> classIds, Class<?> target) {

        // The list may already hold ids from other transformers, so the size is taken first. A
        // size that is still the same after the instruction pass means no instruction group
        // matched. Example: 2 existing ids and one matching instruction group give a size of 3, so
        // the result is false.
        int initialSize = classIds.size();
        instructionSensors.stream().filter(sensor -> sensor.matchClass(target)).map(SensorGroup::getKey)
                .forEachOrdered(classIds::add);
        // true if no instruction sensor matched the target class
        boolean onlyMethodSensors = classIds.size() == initialSize;
        methodSensors.stream().filter(sensor -> sensor.matchClass(target)).map(SensorGroup::getKey)
                .forEachOrdered(classIds::add);
        // This is also true when no method sensor matched either; it only means that no
        // instruction sensor matched.
        return onlyMethodSensors;
    }

    @Override
    public List<String> getAllKeys() {

        // Keys keep the list order and duplicates are not removed.
        List<String> keys = new ArrayList<>();
        instructionSensors.stream().map(SensorGroup::getKey).forEachOrdered(keys::add);
        methodSensors.stream().map(SensorGroup::getKey).forEachOrdered(keys::add);
        return keys;
    }

}
