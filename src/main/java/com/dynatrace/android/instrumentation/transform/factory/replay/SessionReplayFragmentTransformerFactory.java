/*
 * Builds a transformer with method sensors only, for the androidx Fragment class itself.
 * onViewCreated gets a call at its start that passes the fragment and all its parameters to an
 * InstrumentorAPI method. The bodies of onCreateAnimation and onCreateAnimator are replaced by a
 * call to the matching InstrumentorAPI method, whose result they return. If any required class
 * cannot be loaded, the factory logs this at debug level and returns null instead of a
 * transformer.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionReplayFragmentTransformerFactory implements TransformerFactory {

    private static final String ANDROID_FRAGMENT = "androidx.fragment.app.Fragment";
    private static final String ANDROID_VIEW = "android.view.View";
    private static final String ANDROID_BUNDLE = "android.os.Bundle";
    private static final String ANDROID_CONTEXT = "android.content.Context";

    /**
     * The logger is named by a plain string, not by the class.
     */
    private static final Logger logger = LoggerFactory.getLogger("SessionReplayFragmentTransformerFactory");

    @Override
    public SubTransformer generateTransformer(ClassLoader classLoader, boolean computeFrames) throws Exception {

        try {
            List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();

            // Add androidx.fragment.app.Fragment sensors
            methodSensors.add(generateAndroidXFragmentSensors(classLoader));

            // The instruction sensor list is empty, so only the method instrumentor has sensors to
            // apply. The name given here is the one that getName reports.
            return new DefaultSubTransformer("SessionReplayFragmentTransformer", new ArrayList<>(), methodSensors,
                    classLoader, computeFrames);
        } catch (ClassNotFoundException e) {
            // Only ClassNotFoundException leads here. A NoSuchMethodException from a missing
            // method is not caught and leaves generateTransformer, which declares throws
            // Exception.
            logger.debug("Deactivate instrumentation for (androidx) Fragment events, "
                    + "because it is not part of the classpath");
            return null;
        }
    }

    private SensorGroup<MethodSensor> generateAndroidXFragmentSensors(ClassLoader classLoader)
            throws ClassNotFoundException, NoSuchMethodException {

        // Every class is loaded through the given loader with initialize set to false, so no
        // static initializer runs. getDeclaredMethod compares parameter types by Class identity,
        // so these must be the loader's own Class objects.
        Class<?> androidFragmentClass = Class.forName(ANDROID_FRAGMENT, false, classLoader);
        Class<?> viewClass = Class.forName(ANDROID_VIEW, false, classLoader);
        Class<?> bundleClass = Class.forName(ANDROID_BUNDLE, false, classLoader);
        Class<?> contextClass = Class.forName(ANDROID_CONTEXT, false, classLoader);
        // Object is also loaded through the given loader, not taken as Object.class, so that the
        // first parameter type of the API lookups below is resolved in the same way as the other
        // parameter types.
        Class<?> objectClass = Class.forName(Object.class.getName(), false, classLoader);

        // original androidx fragment methods
        Method fragmentOnViewCreated = androidFragmentClass.getDeclaredMethod("onViewCreated",
                viewClass, bundleClass);
        // getDeclaredMethod finds only methods declared on Fragment itself, not inherited ones.
        Method fragmentOnCreateAnimation = androidFragmentClass.getDeclaredMethod("onCreateAnimation",
                int.class, boolean.class, int.class);
        Method fragmentOnCreateAnimator = androidFragmentClass.getDeclaredMethod("onCreateAnimator",
                int.class, boolean.class, int.class);

        // our instrumentor API methods
        Class<?> instrumentorApiClass = Class.forName("com.dynatrace.android.internal.api.InstrumentorAPI",
                false, classLoader);
        // Each API signature matches the values pushed before the call: the fragment as Object,
        // then the hooked method's parameters, and a Context last for the two animation methods.
        Method onFragmentViewCreated = instrumentorApiClass.getDeclaredMethod("fragmentViewCreated",
                objectClass, viewClass, bundleClass);
        Method onCreateFragmentAnimation = instrumentorApiClass.getDeclaredMethod("onCreateFragmentAnimation",
                objectClass, int.class, boolean.class, int.class, contextClass);
        Method onCreateFragmentAnimator = instrumentorApiClass.getDeclaredMethod("onCreateFragmentAnimator",
                objectClass, int.class, boolean.class, int.class, contextClass);

        // fragment.getContext() needed to pass correctly context to our InstrumentorAPI method
        Method fragmentGetContextMethod = androidFragmentClass.getDeclaredMethod("getContext");
        // One provider serves both animation methods. It loads the int, boolean and int parameters
        // from slots currentMaxLocal, +1 and +2. For example, if currentMaxLocal is 1, the first
        // parameter slot of an instance method, it loads slots 1, 2 and 3. The stack then holds
        // this, int, boolean, int, Context, in the order of the five-parameter API methods.
        ParameterInstructionProvider paramInstructionProvider = (instructions, currentMaxLocal) -> {
            // push fragment object as first item on stack (used as first "object" parameter)
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));

            // push animation id parameter integer on stack
            instructions.add(new VarInsnNode(Opcodes.ILOAD, currentMaxLocal + 0));
            // push animation enter parameter boolean on stack
            instructions.add(new VarInsnNode(Opcodes.ILOAD, currentMaxLocal + 1));
            // push animation next anim parameter integer on stack
            instructions.add(new VarInsnNode(Opcodes.ILOAD, currentMaxLocal + 2));
            // call getContext() on fragment to receive android context
            instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
            // This calls getContext on the fragment loaded just before it, which leaves the
            // Context on the stack as the last argument.
            instructions.add(Utils.generateMethodCall(fragmentGetContextMethod));
        };

        // The class filter compares by identity, so the group matches Fragment itself and not its
        // subclasses. SRFragmentSensor is the key that DefaultSubTransformer reports for this
        // group.
        return new SensorGroupImpl<>("SRFragmentSensor", clazz -> clazz == androidFragmentClass,
                new MethodSensor[]{
                        // androidx.fragment.app.Fragment.onViewCreated(View, Bundle)
                        new MethodSensorImpl(fragmentOnViewCreated,
                                new StartMethodTransformation(onFragmentViewCreated,
                                        ParameterInstructionProvider.withThisAndAllParameters(fragmentOnViewCreated))),

                        // androidx.fragment.app.Fragment.onCreateAnimation(int, boolean, int)
                        new MethodSensorImpl(fragmentOnCreateAnimation,
                                new ReplaceInsnListTransformation(onCreateFragmentAnimation, paramInstructionProvider)),

                        // androidx.fragment.app.Fragment.onCreateAnimator(int, boolean, int)
                        new MethodSensorImpl(fragmentOnCreateAnimator,
                                new ReplaceInsnListTransformation(onCreateFragmentAnimator, paramInstructionProvider))
                });
    }

    /**
     * Replace the instruction list with the simple call to the provided {@code instrumentedMethod} and return the
     * result directly.
     */
    private static class ReplaceInsnListTransformation implements MethodTransformation {

        private final Method instrumentedMethod;

        private final ParameterInstructionProvider paramInstructionProvider;

        public ReplaceInsnListTransformation(Method instrumentedMethod,
                ParameterInstructionProvider paramInstructionProvider) {

            this.instrumentedMethod = instrumentedMethod;
            this.paramInstructionProvider = paramInstructionProvider;
        }

        /**
         * The new body is the parameter pushes, one call and ARETURN. ARETURN fits only methods
         * that return an object reference, as onCreateAnimation and onCreateAnimator do.
         */
        @Override
        public void transformMethod(MethodNode methodNode, int currentMaxLocal) {

            InsnList instructions = methodNode.instructions;
            // The list is cleared first, so the original instructions are dropped and the method
            // holds only what is added below.
            instructions.clear();

            // add all parameter instructions
            paramInstructionProvider.addParameterInstructions(instructions, currentMaxLocal);

            // call the instrumented method, which automatically take the parameters from the stack
            instructions.add(Utils.generateMethodCall(instrumentedMethod));
            // simply return the result of our instrumentation method
            instructions.add(new InsnNode(Opcodes.ARETURN));
        }
    }
}
