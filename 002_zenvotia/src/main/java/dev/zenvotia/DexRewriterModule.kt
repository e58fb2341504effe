/*
 * The dexlib2 rewriter module GuestDex runs over a guest's dex files: paths and calls redirected
 * instruction by instruction, each in its own format.
 */
package dev.zenvotia

import com.android.tools.smali.dexlib2.Opcode
import com.android.tools.smali.dexlib2.iface.MethodImplementation
import com.android.tools.smali.dexlib2.iface.instruction.Instruction
import com.android.tools.smali.dexlib2.iface.instruction.formats.Instruction21c
import com.android.tools.smali.dexlib2.iface.reference.TypeReference
import com.android.tools.smali.dexlib2.immutable.ImmutableMethodImplementation
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction21c
import com.android.tools.smali.dexlib2.immutable.instruction.ImmutableInstruction31c
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableStringReference
import com.android.tools.smali.dexlib2.immutable.reference.ImmutableTypeReference
import com.android.tools.smali.dexlib2.rewriter.Rewriter
import com.android.tools.smali.dexlib2.rewriter.RewriterModule
import com.android.tools.smali.dexlib2.rewriter.Rewriters

/**
 * Rewrites each method body of a guest dex: string constants through GuestDex.rewritePath, and
 * calls through GuestDex's instruction helpers. Every replacement keeps its instruction's format,
 * so code offsets, try blocks and debug items stay valid.
 */
internal class DexRewriterModule(private val pathRules: List<Pair<String, String>>) : RewriterModule() {
    override fun getMethodImplementationRewriter(rewriters: Rewriters): Rewriter<MethodImplementation> =
        Rewriter { implementation ->
            // Registers holding a new DexClassLoader whose constructor is still to come.
            val loaders = HashSet<Int>()
            // A new loader-register set is made for each method body, so a DexClassLoader created
            // in one method is never matched against a constructor call in another.
            val instructions = implementation.instructions.map { rewrite(it, loaders) }
            // The register count, try blocks and debug items are carried over as they stand; no
            // rewrite here allocates a new register.
            ImmutableMethodImplementation(
                implementation.registerCount, instructions, implementation.tryBlocks, implementation.debugItems,
            )
        }

    private fun rewrite(instruction: Instruction, loaders: MutableSet<Int>): Instruction {
        GuestDex.pathOf(instruction)?.let { path ->
            val mapped = GuestDex.rewritePath(path, pathRules)
            // An unchanged path gives back the original instruction. A string constant returns
            // here whether mapped or not, so it never reaches the loader or call checks below.
            if (mapped == path) return instruction
            // A 21c const-string keeps its opcode and register and gets the new string. Any other
            // form pathOf matched is rebuilt as const-string/jumbo on the first register
            // registersOf gives.
            return if (instruction is Instruction21c) {
                ImmutableInstruction21c(instruction.opcode, instruction.registerA, ImmutableStringReference(mapped))
            } else {
                ImmutableInstruction31c(Opcode.CONST_STRING_JUMBO, GuestDex.registersOf(instruction)[0], ImmutableStringReference(mapped))
            }
        }
        // Only a NEW_INSTANCE whose type equals DexClassLoader exactly is swapped; a subclass of
        // it is left as is.
        if (instruction is Instruction21c && instruction.opcode == Opcode.NEW_INSTANCE &&
            (instruction.reference as? TypeReference)?.type == DEX_CLASS_LOADER
        ) {
            // The register is remembered because the constructor call that follows takes the new
            // object as its first register, and that call must also be turned into
            // GuestDexClassLoader's constructor.
            loaders.add(instruction.registerA)
            return ImmutableInstruction21c(Opcode.NEW_INSTANCE, instruction.registerA, ImmutableTypeReference(GUEST_DEX_CLASS_LOADER))
        }
        // An instruction with no registers gives null here and skips the constructor check.
        val receiver = GuestDex.registersOf(instruction).firstOrNull()
        if (receiver != null && receiver in loaders) {
            // The register leaves the set only when the helper returns a rewrite; otherwise it
            // stays tracked for the rest of the method.
            GuestDex.rewriteDexLoaderConstructor(instruction, receiver)?.let {
                loaders.remove(receiver)
                return it
            }
        }
        // The helpers are tried in this order and the first non-null result is used, so an
        // instruction one helper rewrites is never seen by the later ones. With no match, the
        // original instruction is kept.
        return GuestDex.redirect(instruction)
            ?: GuestDex.presentation(instruction)
            ?: GuestDex.tlsProtocols(instruction)
            ?: GuestDex.adNetwork(instruction)
            ?: GuestDex.connectivityQuery(instruction)
            ?: GuestDex.displayRotation(instruction)
            ?: GuestDex.playServices(instruction)
            ?: instruction
    }

    private companion object {
        /**
         * These are dex type descriptors, compared with and written into type references as they
         * are.
         */
        const val DEX_CLASS_LOADER = "Ldalvik/system/DexClassLoader;"
        const val GUEST_DEX_CLASS_LOADER = "Ldev/zenvotia/GuestDexClassLoader;"
    }
}
