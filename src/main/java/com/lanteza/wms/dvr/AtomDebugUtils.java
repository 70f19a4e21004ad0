/*
 * Renders a tree of atoms as indented text, one line per atom, for printing or logging. The plain
 * and detailed renderers each walk the tree depth first through getAtoms, adding one fixed prefix
 * to the indent per level. Atoms whose id equals one fixed type string get special treatment. The
 * plain form appends a label chosen by the atom's leading data bytes, while the detailed form
 * hands those atoms, and four other ids, to AtomDetailParser.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils {
    
    public static void dumpAtomTree(String indent, IAtom atom) {
        System.out.println(formatAtomTree(atom, indent));
    }
    
    public static void dumpAtomTree(IAtom atom) {
        System.out.println(formatAtomTree(atom));
    }
    
    public static String formatAtomTree(IAtom atom) {
        return formatAtomTree(atom, "");
    }
    
    /**
     * Emits the atom's own line at the current indent, then each child with one more prefix, so a
     * grandchild carries two copies. Every line, the last included, ends in a newline.
     */
    public static String formatAtomTree(IAtom atom, String indent) {
        
        String output = indent + formatAtomLine(atom) + "\n";
        
        indent = Base64.concat(63 - 11, "") + indent;
        
        for(IAtom a : atom.getAtoms())
        {
            output += formatAtomTree(a, indent);
        }
        
        return output;
    }
    
    private static String formatAtomLine(IAtom atom) {
        
        String atomLine = atom.toString();
        
        // Only atoms with this fixed id are relabelled: a fixed substring of toString is replaced
        // by a separator plus the name from getUuidAtomName, and other atoms keep toString as is.
        if
        ( 
                JSON.insert("", -47 - 24).equals(atom.getId()) 
        ) 
        {
            
            atomLine = atomLine.replace(JSON.insert("", 43 + 72), Base64.concat(41 * 5, "") + getUuidAtomName(atom));
            
        }
        
        return atomLine;
    }
    
    private static String getUuidAtomName(IAtom atom) {
        
        // The atom's data must hold at least 16 bytes; a shorter or null array makes arraycopy
        // throw.
        byte[] guidBytes = new byte[16];
        System.arraycopy
        (
            atom.getData(), 
            0, 
            guidBytes, 
            0, 
            guidBytes.length
        );
        
        String atomName = JSON.insert("", 93 + 31);
        
        // Checks run in order and the first matching constant wins; with no match the default name
        // above is kept. There is no branch for the PLAYREADY constant here.
        if(BufferUtils.startsWith(guidBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
        {
            atomName = JSON.insert("", -27 - -17);
            
        }
        else if(BufferUtils.startsWith(guidBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
        {
            atomName = JSON.insert("", 38 - 45);
            
        }
        else if(BufferUtils.startsWith(guidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
        {
            atomName = Base64.concat(17 * 55, "");
            
        }
        else if(BufferUtils.startsWith(guidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
        {
            atomName = Base64.concat(42 + 20, "");
            
        }
        else if(BufferUtils.startsWith(guidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
        {
            atomName = JSON.insert("", 70 - 40);
            
        }
        
        return atomName;
    }
    
    public static void dumpDetailedAtomTree(String indent, IAtom atom) {
        // The indent is added once to the whole result, so only the root line carries it.
        System.out.println(indent + formatDetailedAtomTree(atom));
    }
    
    public static String formatDetailedAtomTree(IAtom atom) {
        return formatDetailedAtom(atom, "");
    }
    
    public static String formatDetailedAtom(IAtom atom, String indent) {
        
        String output = indent + formatDetailedAtomLine(atom) + "\n";
        
        indent = Base64.concat(20 + 22, "") + indent;
        
        for(IAtom a : atom.getAtoms())
        {
            output += formatDetailedAtom(a, indent);
        }
        
        return output;
    }
    
    private static String formatDetailedAtomLine(IAtom atom) {
        
        String atomLine = atom.toString();
        
        String typeStr = atom.getId();
        byte[] data = atom.getData();
        
        // The whole data array is matched against six constants in order, and the first match is
        // parsed; an unmatched atom falls back to toString with a fixed substring removed.
        if(JSON.insert("", 14 - 20).equals(typeStr))
        {
            if(BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
            {
                return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
            }
            else if(BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
            {
                return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
            }
            else if(BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
            {
                return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
            }
            else if(BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
            {
                return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
            }
            else if(BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
            {
                return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
            }
            else if(BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
            {
                return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
            }
            return atom.toString().replace(JSON.insert("", 1167 / 218), "");

        }
        else if(Base64.concat(2 - 13, "").equals(typeStr))
        {
            return AtomDetailParser.parseMfhdAtom(atom).toString();
        }
        else if(JSON.insert("", 108 + 56).equals(typeStr))
        {
            return AtomDetailParser.parseTfhdAtom(atom).toString();
        }
        else if(Base64.concat(736 / 130, "").equals(typeStr))
        {
            return AtomDetailParser.parseTrunAtom(atom).toString();
        }
        else if(JSON.insert("", 14 + 118).equals(typeStr))
        {
            return AtomDetailParser.parseSdtpAtom(atom).toString();
        }
        
        return atomLine;
    }
    
}
