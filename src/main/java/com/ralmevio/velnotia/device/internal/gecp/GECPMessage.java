package com.ralmevio.velnotia.device.internal.gecp;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title : GECPMessage.java </p>
 * <p>Description : GECP message representation </p>
 */
public class GECPMessage {
    
    // --------------------------------------------------------------------- //
    // --- Attributes --------------------------------------------------- //
    // --------------------------------------------------------------------- //
    
    /**
     * sequence ID
     */
    private int sequenceID;
    
    /**
     * source ID
     */
    private int sourceID;
    
    /**
     * destination ID
     */
    private int destinationID;
    
    /**
     * message type
     */
    private GECPType type;
    
    /**
     * message Mode
     */
    private GECPMode mode;
    
    /**
     * message retCode
     */
    private GECPCode code;
    
    /**
     * list of message parameters
     */
    private List<MessageParameter> parameters;

    // --------------------------------------------------------------------- //
    // --- Constructor -------------------------------------------------- //
    // --------------------------------------------------------------------- //
    
    /**
     * <p>GECPMessage Constructor<br/>
     * initialize the mode and the return code</p>
     */
    public GECPMessage() {
        // The random ID ranges from 1 to 999 and is never 0. For example, 0.9999 * 999 = 998.9,
        // truncated to 998, plus 1 gives 999. This matters because GECPProtocolImpl drops received
        // messages whose ID is 0.
        super();
        
        //generate a random sequence ID between 1 and 999
        this.sequenceID = (int)(Math.random() * 999) + 1;
        // type is left null until setType. sourceID and destinationID start at 0.
        this.mode = GECPMode.DEFAULT;
        this.code = GECPCode.DEFAULT;
        
        // A mutable list. Senders add the command and its parameters to it directly through
        // getParameters().
        this.parameters = new ArrayList<MessageParameter>();
    
    }
    
    // --------------------------------------------------------------------- //
    // --- Methods -------------------------------------------------- //
    // --------------------------------------------------------------------- //
   
    /**
     * <p>Description : returns the sequenceID</p>
     *
     * @return the sequenceID 
     */
    public int getSequenceID() {
        return sequenceID;
    }

    /**
     * <p>Description : sets the sequenceID </p>
     *
     * @param sequenceID 
     */
    public void setSequenceID(int sequenceID) {
        // Overrides the random ID. ACK messages reuse the ID of the message they answer, and NAK
        // messages use 0.
        this.sequenceID = sequenceID;
    }

    /**
     * <p>Description : returns the sourceID</p>
     *
     * @return the sourceID 
     */
    public int getSourceID() {
        return sourceID;
    }

    /**
     * <p>Description : sets the sourceID </p>
     *
     * @param sourceID 
     */
    public void setSourceID(int sourceID) {
        this.sourceID = sourceID;
    }

    /**
     * <p>Description : returns the destinationID</p>
     *
     * @return the destinationID 
     */
    public int getDestinationID() {
        return destinationID;
    }

    /**
     * <p>Description : sets the destinationID </p>
     *
     * @param destinationID 
     */
    public void setDestinationID(int destinationID) {
        this.destinationID = destinationID;
    }

    /**
     * <p>Description : returns the type</p>
     *
     * @return the type 
     */
    public GECPType getType() {
        return type;
    }

    /**
     * <p>Description : sets the type </p>
     *
     * @param type 
     */
    public void setType(GECPType type) {
        this.type = type;
    }

    /**
     * <p>Description : returns the mode</p>
     *
     * @return the mode 
     */
    public GECPMode getMode() {
        return mode;
    }

    /**
     * <p>Description : sets the mode </p>
     *
     * @param mode 
     */
    public void setMode(GECPMode mode) {
        this.mode = mode;
    }

    /**
     * returns the retCode
     *
     * @return the retCode
     */
    public GECPCode getCode() {
        return code;
    }

    /**
     * sets the retCode
     *
     * @param code
     */
    public void setCode(GECPCode code) {
        this.code = code;
    }

    /**
     * <p>Description : returns the parameters</p>
     *
     * @return the parameters 
     */
    public List<MessageParameter> getParameters() {
        // Returns the internal list itself. Adding to or removing from it changes this message.
        return parameters;
    }

    /**
     * <p>Description : sets the parameters </p>
     *
     * @param parameters 
     */
    public void setParameters(List<MessageParameter> parameters) {
        // Stores the given reference as is. A null list breaks later getParameters().add calls.
        this.parameters = parameters;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "GECPMessage [sequenceID=" + sequenceID + ", sourceID=" + sourceID + ", destinationID="
                + destinationID + ", type=" + type + ", mode=" + mode + ", code=" + code + ", parameters="
                + parameters + "]";
    }

}
