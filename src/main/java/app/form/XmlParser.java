/*
 * Builds a node tree from an XML-like string with a single-pass character state machine and
 * exposes it through getRoot. parse switches among states for text, tag names, attributes, quoted
 * values, declarations and comments. Each finished tag is handled in one state, which pushes a new
 * RemoteResource onto nodeStack and attaches it to the node beneath, or pops on a closing tag. An
 * element named by objectTag starts a fresh Document and becomes its root. Calls to parse run one
 * at a time under lock, and a call arriving mid-parse asks the running one to stop at its next tag
 * end.
 */
package app.form;

import java.util.Stack;

public final class XmlParser {

    public final Document getRoot() {
        return root;
    }

    /**
     * Pops at most one node and clears currentNode, so the next tag takes its parent from the
     * stack again.
     */
    private void popNode() {
        synchronized(nodeStack) {
            if(nodeStack.size() > 0)
                nodeStack.pop();
        }
        currentNode = null;
    }

    public final void parse(String xml) {
        
        // States: 0 text, 1 after '<', 2 tag name, 3 between attributes, 4 attribute name, 5 after
        // '=', 6 quoted value, 7 tag finished, 8 inside '<?', 9 after '<!', 10 inside a comment.
        byte state = 0;
        
        if(xml == null) return;
        
        char xmlArray[] = xml.toCharArray();


        StringBuffer strBuf = new StringBuffer();

        String tagName = null;
        
        // tagType is a bit set: 1 opens an element, 2 closes one, and 3 marks a self-closing tag.
        // For example, <br/> pushes a node and pops it at once.
        int tagType = 1,
        quoteMode = 0;
        char quoteEnd = '"', 
        lastChar = 1;
        Attributes attributes = new Attributes();
        // Index of the last added attribute; values are set at this index, so it must move in step
        // with attributes.add.
        short attributeCount = -1;

        // A second caller sets the flag before waiting on lock. The running parse sees it at its
        // next finished tag, clears the stack and returns, which releases the lock.
        if(parsing) 
            resetRequested = true;
                
        synchronized(lock) { // serializes calls to parse
        
            try {
                parsing = true;
                    for(
                        int i = 0; i < xmlArray.length; i++)
                        switch(state) {
    
                        case 0:
                            switch(xmlArray[i]) {
                            case '<':
                                state = 1;
    
                                // Text is flushed only when a '<' follows, so text after the last
                                // tag never becomes a node. Non-blank text appends a Token of type
                                // 218 to the node on top of the stack.
                                if(strBuf.length() > 0) {
                                    String node = T9InputField.unescapeHtml(strBuf.toString());
                                    if(node.trim().length() != 0) {
                                        if(!nodeStack.empty()) {
                                            currentNode = (Message)nodeStack.peek();
                                            
                                            if(currentNode != null) {
                                                Token token = new Token();
                                                token.setType(218);
                                                currentNode.addChild(token);
                                            }
                                        }
                                    }
                                    strBuf = new StringBuffer();
                                }
                            break;
    
                            default:
                                strBuf.append(xmlArray[i]);
                             break;
                            }
                        break;
    
                        case 1:
                            // Letters, ':', '_' and the listed Unicode ranges can start a name;
                            // i-- lets state 2 read this same character as the first of the name.
                            // Other characters, such as whitespace or digits, are skipped.
                            if(xmlArray[i] >= 'a' && xmlArray[i] <= 'z' || xmlArray[i] >= 'A' && xmlArray[i] <= 'Z' || xmlArray[i] == ':' || xmlArray[i] == '_' || xmlArray[i] >= '\300' && xmlArray[i] <= '\326' || xmlArray[i] >= '\330' && xmlArray[i] <= '\366' || xmlArray[i] >= '\370' && xmlArray[i] <= '\377' || xmlArray[i] >= '\u0370' && xmlArray[i] <= '\u037D' || xmlArray[i] >= '\u037F' && xmlArray[i] <= '\u1FFF' || xmlArray[i] >= '\u200C' && xmlArray[i] <= '\u200D' || xmlArray[i] >= '\u2070' && xmlArray[i] <= '\u218F' || xmlArray[i] >= '\u2C00' && xmlArray[i] <= '\u2FEF' || xmlArray[i] >= '\u3001' && xmlArray[i] <= '\uD7FF' || xmlArray[i] >= '\uF900' && xmlArray[i] <= '\uFDCF' || xmlArray[i] >= '\uFDF0' && xmlArray[i] <= '\uFFFD') {
                                state = 2;
                                i--;
                            } else
                            if(xmlArray[i] == '/')
                                tagType = 2;
                            else
                            if(xmlArray[i] == '?')
                                state = 8;
                            else
                            if(xmlArray[i] == '!')
                                state = 9;
                            else
                            if(xmlArray[i] == '>') {
                                // Stepping back lets state 7, which never reads the character,
                                // consume this '>'.
                                state = 7;
                                i--;
                            }
                        break;
    
                        // Whitespace ends the name and moves to attributes. A '/' directly before
                        // '>' marks the tag self-closing and is not added to the name.
                        case 2:
                            if(xmlArray[i] == ' ' || xmlArray[i] == '\t' || xmlArray[i] == '\r' || xmlArray[i] == '\n') {
                                state = 3;
                                tagName = strBuf.toString();
                                strBuf = new StringBuffer();
                            } else
                            if(xmlArray[i] == '>') {
                                state = 7;
                                tagName = strBuf.toString();
                                strBuf = new StringBuffer();
                                i--;
                            } else
                            if(xmlArray[i] == '/' && xmlArray.length > i + 1 && xmlArray[i + 1] == '>')
                                tagType = 3;
                            else
                                strBuf.append(xmlArray[i]);
                        break;
    
                        case 3:
                            if(xmlArray[i] >= 'a' && xmlArray[i] <= 'z' || xmlArray[i] >= 'A' && xmlArray[i] <= 'Z' || xmlArray[i] == ':' || xmlArray[i] == '_' || xmlArray[i] >= '\300' && xmlArray[i] <= '\326' || xmlArray[i] >= '\330' && xmlArray[i] <= '\366' || xmlArray[i] >= '\370' && xmlArray[i] <= '\377' || xmlArray[i] >= '\u0370' && xmlArray[i] <= '\u037D' || xmlArray[i] >= '\u037F' && xmlArray[i] <= '\u1FFF' || xmlArray[i] >= '\u200C' && xmlArray[i] <= '\u200D' || xmlArray[i] >= '\u2070' && xmlArray[i] <= '\u218F' || xmlArray[i] >= '\u2C00' && xmlArray[i] <= '\u2FEF' || xmlArray[i] >= '\u3001' && xmlArray[i] <= '\uD7FF' || xmlArray[i] >= '\uF900' && xmlArray[i] <= '\uFDCF' || xmlArray[i] >= '\uFDF0' && xmlArray[i] <= '\uFFFD') {
                                state = 4;
                                i--;
                            } else
                            if(xmlArray[i] == '/' && xmlArray.length > i + 1 && xmlArray[i + 1] == '>')
                                tagType = 3;
                            else
                            if(xmlArray[i] == '>') {
                                state = 7;
                                i--;
                            }
                        break;
    
                        case 4:
                            // '=' ends an attribute name. A non-empty name adds an entry with
                            // empty strings, and attributeCount then points at it for the value.
                            // Whitespace inside the name is dropped.
                            if(xmlArray[i] == '=') {
                                state = 5;
                                quoteMode = 0;
    
                                String attName;
                                if((attName = strBuf.toString()) != null && attName.length() > 0) {
                                    attributeCount++;
                                    attributes.add("", attName, "", "", "");
                                }
    
                                strBuf = new StringBuffer();
                            } else
                            if(xmlArray[i] != ' ' && xmlArray[i] != '\t' && xmlArray[i] != '\r' && xmlArray[i] != '\n')
                                strBuf.append(xmlArray[i]);
                        break;
    
                        // For unquoted values, quoteMode stays 0 while only whitespace is seen, so
                        // leading spaces are skipped. The first other character sets it to 1, and
                        // the next whitespace or '>' stores the value, without unescaping.
                        case 5:
                            if((xmlArray[i] == '\'' || xmlArray[i] == '"') && quoteMode == 0) {
                                quoteEnd = xmlArray[i];
                                state = 6;
                            } else
                            if(xmlArray[i] == '>') {
                                state = 7;
    
                                String attValue;
                                if((attValue = strBuf.toString()) != null && attValue.length() > 0)
                                    attributes.setValue(attributeCount, attValue);
                                else
                                    attributes.setValue(attributeCount, "");
    
                                strBuf = new StringBuffer();
                                i--;
                            } else
                            if(xmlArray[i] == '/' && xmlArray.length > i + 1 && xmlArray[i + 1] == '>')
                                tagType = 3;
                            else
                            if(xmlArray[i] == ' ' || xmlArray[i] == '\t' || xmlArray[i] == '\r' || xmlArray[i] == '\n') {
                                if(quoteMode != 0) {
                                    state = 3;
    
                                    String attValue;
                                    if((attValue = strBuf.toString()) != null && attValue.length() > 0)
                                        attributes.setValue(attributeCount, attValue);
                                    else
                                        attributes.setValue(attributeCount, "");
    
                                    strBuf = new StringBuffer();
                                    quoteMode = 0;
                                }
                            } else {
                                quoteMode = 1;
                                strBuf.append(xmlArray[i]);
                            }
                        break;
    
                        case 6:
                            // A value ends only at the quote kind that opened it, so the other
                            // kind may appear inside; the text is unescaped before it is stored.
                            if(xmlArray[i] == quoteEnd) {
                                state = 3;
    
                                String attValue = T9InputField.unescapeHtml(strBuf.toString());
                                if(attValue != null && attValue.length() > 0)
                                    attributes.setValue(attributeCount, attValue);
                                else
                                    attributes.setValue(attributeCount, "");
                                strBuf = new StringBuffer();
                            } else {
                                strBuf.append(xmlArray[i]);
                            }
                        break;
    
                        case 7:
                            // currentNode is refreshed from the stack top; on an empty stack it
                            // keeps its previous value.
                            if((tagType & 1) > 0) {
                                if(!nodeStack.empty())
                                    currentNode = (Message)nodeStack.peek();
    
                                // The objectTag element replaces root with a new Document whose
                                // root node has no tag name or attributes; it is still attached to
                                // any enclosing node and pushed.
                                if(PageEntry.equalsIgnoreCase(tagName, objectTag)) {
                                    root = null;
                                    System.gc();
                                    root = new Document();
    
                                    RemoteResource node = new RemoteResource();
                                    node.setType(0);
                                    root.root = node;
    
                                    if(currentNode != null)
                                        currentNode.addChild(node);
    
                                    nodeStack.push(node);
                                } else {
                                    RemoteResource node = new RemoteResource();
                                    node.setType(0);
                                    node.tagName = tagName;
                                    node.attributes = attributes;
    
                                    if(currentNode != null)
                                        currentNode.addChild(node);
    
                                    currentNode = node;
                                    nodeStack.push(node);
                                }
                            }
                            // A closing tag pops one node but never the last, and its name is not
                            // compared with the open element. Closing objectTag pops once more
                            // through popNode.
                            if((tagType & 2) > 0) {
                                synchronized(nodeStack) {
                                    if(nodeStack.size() > 1)
                                        nodeStack.pop();
                                }
    
                                if(PageEntry.equalsIgnoreCase(tagName, objectTag))
                                    popNode();
                            }
    
                            // The next tag starts with a new Attributes object, because the
                            // finished node keeps the old one.
                            state = 0;
                            tagType = 1;
                            tagName = null;
                            attributes = new Attributes();
                            attributeCount = -1;
    
                            if(resetRequested) {
                                nodeStack.removeAllElements();
                                System.gc();
                                parsing = false;
                                resetRequested = false;
                                return;
                            }
                        break;
    
                        case 8:
                            if(xmlArray[i] == '>')
                                state = 0;
                        break;
    
                        case 9:
                            if(xmlArray[i] == '>') {
                                state = 0;
                                lastChar = 1;
                            } else
                            if(xmlArray[i] == '-' && xmlArray.length > i + 1 && xmlArray[i + 1] == '-' && lastChar == 1) {
                                state = 10;
                                lastChar = 1;
                                i++;
                            } else {
                                lastChar = 0;
                            }
                        break;
    
                        case 10:
                            // A comment ends only at '-->'; i += 2 plus the loop step moves past
                            // the '>'.
                            if(xmlArray[i] == '-' && xmlArray.length > i + 2 && xmlArray[i + 1] == '-' && xmlArray[i + 2] == '>') {
                                state = 0;
                                i += 2;
                            }
                        break;
                       }
                
            } catch(Exception exception) {
                // On any exception root keeps whatever was built before the failure.
                nodeStack.removeAllElements();
                System.gc();
                popNode();
                
            } finally {
                
                // The stack is emptied after every parse, so the tree stays reachable only through
                // root.
                nodeStack.removeAllElements();
                System.gc();
                parsing = false;
                resetRequested = false;
            }
        }
        
    }

    public XmlParser() {
        
        nodeStack = new Stack();
        // The empty array serves only as the monitor that serializes parse calls.
        lock = new int[0];
        resetRequested = false;
        parsing = false;
        currentNode = null;
        pendingText = null;
        pendingName = null;
        scratch = null;
        
        objectTag = "object";
    }

    private Document root;

    private Stack nodeStack;
    
    private int lock[];

    private volatile boolean resetRequested;
    
    private volatile boolean parsing;

    private Message currentNode;

    private String pendingText;
    
    private String pendingName;
    
    private byte scratch[];

    String objectTag;
}
