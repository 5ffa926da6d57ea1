package app.device.session;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import ogsc.stp.StpCallback;
import app.ble.patterns.AdvertisingPattern;
import app.ble.patterns.ConnectionPattern;
import app.core.EmptyPlaceholder;
import app.statemachine.ActiveState;
import app.statemachine.ConditionalState;
import app.statemachine.JunctionState;
import app.statemachine.MultiTransactionState;
import app.statemachine.Region2;
import app.statemachine.StateMachine;
import app.statemachine.StateMachine2;
import app.statemachine.Transaction;
import statemachine.callback.Callback;
import statemachine.callback.Guard;
import statemachine.callback.IntProvider;
import app.ipc.BinaryUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class DeviceSession implements StpCallback {
   public Handler handler;
   public String logTag = "m";
   public EmptyPlaceholder buffer = new EmptyPlaceholder();
   public int connectState = 1;
   public byte[] responseBytes = null;
   public Bundle pendingBundle = null;
   public Bundle lastRequestBundle = null;
   public Calendar startTime = null;
   public Callback disconnectAction = new Callback() {
      @Override
      public void invoke(Object source, Object... args) {
         // Sets isTracking on CMD_DISCONNECT; only clearAll sets it back to false.
         DeviceSession session = DeviceSession.this;
         String tag = session.logTag;
         session.isTracking = true;
      }
   };
   public Callback communicateAction = new Callback() {
      @Override
      public void invoke(Object source, Object... args) {
         DeviceSession session = DeviceSession.this;
         String tag = session.logTag;
         // Used by the COMMUNICATION state, so each pass through communication starts from the
         // defaults in clearAll.
         session.clearAll();
         String doneTag = DeviceSession.this.logTag;
      }
   };
   public Callback clearReferencesAction = new Callback() {
      @Override
      public void invoke(Object source, Object... args) {
         DeviceSession session = DeviceSession.this;
         String tag = session.logTag;
         session.stringCallback = null;
         session.bundleCallback = null;
         session.callback = null;
         session.vitalDataCallback = null;
         session.pendingState = null;
      }
   };
   public Callback incrementErrorCountAction = new Callback() {
      @Override
      public void invoke(Object source, Object... args) {
         DeviceSession session = DeviceSession.this;
         String tag = session.logTag;
         session.errorCount++;
      }
   };
   public Callback resetReadStateListener = new Callback() {
      @Override
      public void invoke(Object source, Object... args) {
         DeviceSession session = DeviceSession.this;
         String tag = session.logTag;
         // Empties pendingBundle so hasSettings stays false until the read index has been parsed
         // again.
         session.responseBytes = new byte[0];
         session.pendingBundle = new Bundle();
         String doneTag = DeviceSession.this.logTag;
      }
   };
   public Callback setupCallback = new Callback() {
      @Override
      public void invoke(Object source, Object... args) {
         DeviceSession session = DeviceSession.this;
         String tag = session.logTag;
         // Overwrites lastRequestBundle with whatever checksumData holds at this point; clearAll
         // sets checksumData to an empty array.
         session.lastRequestBundle = session.dataParser.parseBundle(session.checksumData);
         String doneTag = DeviceSession.this.logTag;
      }
   };
   public Guard accessEndPendingCheck = new Guard() {
      @Override
      public boolean check(Object source, Object... args) {
         return DeviceSession.this.accessEndPending;
      }
   };
   public Guard hasResponseData = new Guard() {
      @Override
      public boolean check(Object source, Object... args) {
         // Tests commandBytes, which clearAll sets back to null.
         return DeviceSession.this.commandBytes != null;
      }
   };
   public Guard deviceNamePresent = new Guard() {
      @Override
      public boolean check(Object source, Object... args) {
         // Tests lastError, not a device name. It is true only for a non-null, non-empty value.
         String value = DeviceSession.this.lastError;
         boolean present = value != null && !value.isEmpty();
         String tag = DeviceSession.this.logTag;
         return present;
      }
   };
   public Guard cmdDPresent = new Guard() {
      @Override
      public boolean check(Object source, Object... args) {
         // Tests only whether stringCallback is set, not its contents.
         return DeviceSession.this.stringCallback != null;
      }
   };
   public Guard cmdCPresent = new Guard() {
      @Override
      public boolean check(Object source, Object... args) {
         return DeviceSession.this.bundleCallback != null;
      }
   };
   public Guard cmdEPresent = new Guard() {
      @Override
      public boolean check(Object source, Object... args) {
         return DeviceSession.this.callback != null;
      }
   };
   public Guard firmwareUpdateCheck = new Guard() {
      @Override
      public boolean check(Object source, Object... args) {
         boolean supported = DeviceSession.this.settings.getBoolean("firmware_update_support");
         String tag = DeviceSession.this.logTag;
         return supported;
      }
   };
   public Guard hasSettings = new Guard() {
      @Override
      public boolean check(Object source, Object... args) {
         Bundle bundle = DeviceSession.this.pendingBundle;
         // A bundle that is present but empty counts as having no settings.
         boolean present = bundle != null && !bundle.isEmpty();
         String tag = DeviceSession.this.logTag;
         return present;
      }
   };
   public Guard hasPendingIds = new Guard() {
      @Override
      public boolean check(Object source, Object... args) {
         ArrayList<Integer> list = DeviceSession.this.pendingIdsA;
         // A null list and an empty list both count as nothing pending.
         boolean present = list != null && !list.isEmpty();
         String tag = DeviceSession.this.logTag;
         return present;
      }
   };
   public IntProvider getCancelDelay = new IntProvider() {
      @Override
      public int get() {
         String tag = DeviceSession.this.logTag;
         return 29000;
      }
   };
   public StateMachine2 connectionCallbackR = null;
   public StateMachine disconnectedFlag = null;
   public StateMachine connectingFlag = null;
   public StateMachine connectedFlag = null;

   // Builds the device state machine once, on its own handler thread.
   public final synchronized StateMachine2 getStateMachine() {
      if (this.connectionCallbackR == null) {
         // The thread is started before its looper is read, so the handler is bound to this
         // thread.
         HandlerThread thread = new HandlerThread("OGSC_DEVICE_HANDLER");
         thread.start();
         this.handler = new Handler(thread.getLooper());
         // Once this field is set, later calls skip the whole build, so every state and transition
         // must be added within this one call.
         StateMachine2 machine = this.connectionCallbackR = new StateMachine2("OGSC:");
         StateMachine disconnected = new StateMachine(machine, this.stateChangeHandler, null, null, "DISCONNECTED");
         disconnected.addEntryAction(this.disconnectHandler);
         this.disconnectedFlag = disconnected;
         this.connectingFlag = new StateMachine(this.connectionCallbackR, this.stateChangeHandler, null, null, "CONNECTING");
         this.connectedFlag = new StateMachine(this.connectionCallbackR, this.stateChangeHandler, null, null, "CONNECTED");
         this.disconnectingFlag = new StateMachine(this.connectionCallbackR, this.stateChangeHandler, null, null, "DISCONNECTING");
         // Every EVT_DISCONNECTED route passes through this junction, which leads unconditionally
         // to DISCONNECTED.
         MultiTransactionState disconnectJunction = new ActiveState(this.connectionCallbackR, "DISCONNECT_JUNCTION");
         Region2 connectedRegion = this.connectedFlag.createRegion();
         StateMachine communication = new StateMachine(connectedRegion, this.communicateAction, null, null, "COMMUNICATION");
         StateMachine finishCommunication = new StateMachine(connectedRegion, this.vitalDataAction, null, null, "FINISH_COMMUNICATION");
         Region2 communicationRegion = communication.createRegion();
         StateMachine waitingRequest = new StateMachine(communicationRegion, this.vitalDataAction, null, null, "WAITING_REQUEST");
         // Clearing the result callbacks each time WAITING_REQUEST is entered stops a callback
         // from an earlier request from steering the branches of the next one.
         waitingRequest.addEntryAction(this.clearReferencesAction);
         MultiTransactionState checkingMemoryMap = new StateMachine(communicationRegion, null, this.checkMemoryMapListener, null, "CHECKING_MEMORY_MAP");
         StateMachine gettingSerialId = new StateMachine(communicationRegion, null, null, null, "GETTING_SERIAL_ID");
         StateMachine gettingDeviceSetting = new StateMachine(communicationRegion, null, null, null, "GETTING_DEVICE_SETTING");
         StateMachine readingMeasurement = new StateMachine(communicationRegion, null, null, null, "READING_MEASUREMENT");
         StateMachine settingDeviceSetting = new StateMachine(communicationRegion, this.writeCallback, null, null, "SETTING_DEVICE_SETTING");
         StateMachine settingNotifySetting = new StateMachine(communicationRegion, null, null, null, "SETTING_NOTIFY_SETTING");
         StateMachine sendingTaskCommand = new StateMachine(communicationRegion, null, null, null, "SENDING_TASK_COMMAND");
         JunctionState endCommunication = new JunctionState(communicationRegion, "END_COMMUNICATION");
         ConditionalState branchOnGetSerialId = new ConditionalState(communicationRegion, "BRANCH_ON_GET_SERIAL_ID");
         ConditionalState branchOnGetDeviceSetting = new ConditionalState(communicationRegion, "BRANCH_ON_GET_DEVICE_SETTING");
         ConditionalState branchOnFinishReadMeasurement = new ConditionalState(communicationRegion, "BRANCH_ON_FINISH_READ_MEASUREMENT");
         MultiTransactionState joinChangeBlockLength = new ActiveState(communicationRegion, "JOIN_CHANGE_WL_BLOCK_LENGTH");
         Region2 finishRegion = finishCommunication.createRegion();
         ConditionalState branchAccessEndBleValue = new ConditionalState(finishRegion, "BRANCH_ACCESS_END_BLE_VALUE");
         StateMachine sendingAccessEndBleValue = new StateMachine(finishRegion, null, this.accessEndBleAction, null, "SENDING_ACCESS_END_BLE_VALUE");
         ConditionalState branchAccessEnd = new ConditionalState(finishRegion, "BRANCH_ACCESS_END");
         StateMachine sendingAccessEnd = new StateMachine(finishRegion, null, this.sendEndCommandAction, this.accessEndExitAction, "SENDING_ACCESS_END");
         ConditionalState branchKeepConnection = new ConditionalState(finishRegion, "BRANCH_KEEP_CONNECTION");
         StateMachine canceling = new StateMachine(finishRegion, null, null, null, "CANCELING");
         JunctionState endFinishCommunication = new JunctionState(finishRegion, "END_FINISH_COMMUNICATION");
         Region2 waitingRegion = waitingRequest.createRegion();
         new StateMachine(waitingRegion, null, null, null, "IDLE");
         StateMachine keepingAlive = new StateMachine(waitingRegion, null, null, null, "KEEPING_ALIVE");
         Region2 serialIdRegion = gettingSerialId.createRegion();
         ConditionalState branchGetSerialId = new ConditionalState(serialIdRegion, "BRANCH_GET_SERIAL_ID");
         StateMachine sendingAccessStart = new StateMachine(serialIdRegion, null, this.sendAccessStartListener, null, "SENDING_ACCESS_START");
         ConditionalState branchSupportWlid = new ConditionalState(serialIdRegion, "BRANCH_SUPPORT_WLID");
         MultiTransactionState checkingProductIndex = new StateMachine(serialIdRegion, this.checkProductIndexListener, null, null, "CHECKING_PRODUCT_INDEX");
         StateMachine gettingDeviceId = new StateMachine(serialIdRegion, this.getDeviceIdAction, null, null, "GETTING_DEVICE_ID");
         JunctionState endGettingSerialId = new JunctionState(serialIdRegion, "END_GETTING_SERIAL_ID");
         Region2 deviceSettingRegion = gettingDeviceSetting.createRegion();
         ConditionalState branchDeviceSetting = new ConditionalState(deviceSettingRegion, "BRANCH_DEVICE_SETTING");
         StateMachine readingReadIndex = new StateMachine(deviceSettingRegion, this.resetReadStateListener, this.readIndexListener, null, "READING_READ_INDEX");
         MultiTransactionState parsingReadIndex = new StateMachine(deviceSettingRegion, this.readIndexCallback, null, null, "PARSING_READ_INDEX");
         JunctionState endGettingDeviceSetting = new JunctionState(deviceSettingRegion, "END_GETTING_DEVICE_SETTING");
         Region2 measurementRegion = readingMeasurement.createRegion();
         ConditionalState branchReadMeasurement = new ConditionalState(measurementRegion, "BRANCH_READ_MEASUREMENT");
         ConditionalState branchHasUnsentUserId = new ConditionalState(measurementRegion, "BRANCH_HAS_UNSENT_USER_ID");
         StateMachine readingUserMeasurement = new StateMachine(measurementRegion, this.createUnsentUserIdsCallback, null, null, "READING_USER_MEASUREMENT");
         StateMachine waitParseMeasurement = new StateMachine(measurementRegion, this.finishMeasurementCallback, null, null, "WAIT_PARSE_MEASUREMENT");
         JunctionState endReadingMeasurement = new JunctionState(measurementRegion, "END_READING_MEASUREMENT");
         Region2 settingRegion = settingDeviceSetting.createRegion();
         StateMachine writingWriteIndex = new StateMachine(settingRegion, null, this.writeIndexTask, null, "WRITING_WRITE_INDEX");
         ConditionalState branchGetDeviceDetails = new ConditionalState(settingRegion, "BRANCH_GET_DEVICE_DETAILS");
         StateMachine gettingDeviceDetails = new StateMachine(settingRegion, this.settingsCallback, null, null, "GETTING_DEVICE_DETAILS");
         MultiTransactionState parsingWriteIndex = new StateMachine(settingRegion, this.setupCallback, null, null, "PARSING_WRITE_INDEX");
         JunctionState endSettingDeviceSetting = new JunctionState(settingRegion, "END_SETTING_DEVICE_SETTING");
         Region2 notifyRegion = settingNotifySetting.createRegion();
         StateMachine startNotifySetting = new StateMachine(notifyRegion, null, this.notifyBuildTask, null, "START_NOTIFY_SETTING");
         StateMachine writingNotifySetting = new StateMachine(notifyRegion, this.notifySendTask, this.notifyProductIndexListener, null, "WRITING_NOTIFY_SETTING");
         StateMachine endNotifySetting = new StateMachine(notifyRegion, null, this.accessEndBleAction, null, "END_NOTIFY_SETTING");
         JunctionState endSettingNotifySetting = new JunctionState(notifyRegion, "END_SETTING_NOTIFY_SETTING");
         Region2 taskRegion = sendingTaskCommand.createRegion();
         StateMachine sendingSingleTaskCommand = new StateMachine(taskRegion, null, this.sendSingleTaskAction, null, "SENDING_SINGLE_TASK_COMMAND");
         JunctionState endSendingTaskCommand = new JunctionState(taskRegion, "END_SENDING_TASK_COMMAND");
         Region2 userMeasurementRegion = readingUserMeasurement.createRegion();
         MultiTransactionState makingMeasurementCommands = new StateMachine(userMeasurementRegion, null, this.makeCommandsTask, null, "MAKING_MEASUREMENT_COMMANDS");
         StateMachine readingMeasurementIndex = new StateMachine(userMeasurementRegion, null, this.readTask, null, "READING_MEASUREMENT_INDEX");
         ConditionalState branchHasUnsentIndex = new ConditionalState(userMeasurementRegion, "BRANCH_HAS_UNSENT_INDEX");
         JunctionState endReadingUserMeasurement = new JunctionState(userMeasurementRegion, "END_READING_USER_MEASUREMENT");
         // Handled with no target state, so device parameters can be set while disconnected
         // without leaving DISCONNECTED.
         this.disconnectedFlag.addKeyedTransaction("CMD_SET_DEVICE_PARAMETER", null, null, this.setDeviceIdListener, null);
         this.disconnectedFlag.addKeyedTransaction("CMD_CONNECT", null, this.connectingFlag, this.connectionCancelDelay, null).withAction(this.connectListener);
         this.connectingFlag.addKeyedTransaction("EVT_CONNECTED", null, this.connectedFlag, null, null);
         this.connectingFlag.addKeyedTransaction("EVT_DISCONNECTING", null, this.disconnectingFlag, null, null);
         this.connectingFlag.addKeyedTransaction("EVT_DISCONNECTED", null, disconnectJunction, null, null);
         this.connectingFlag.addKeyedTransaction("INNER_EVT_COMMUNICATE_ERROR", null, disconnectJunction, this.onResultCallback, null);
         // Runs its actions without a state change; CONNECTING is left only when EVT_DISCONNECTING
         // or EVT_DISCONNECTED arrives.
         this.connectingFlag.addKeyedTransaction("CMD_DISCONNECT", null, null, this.disconnectAction, null).withAction(this.disconnectDeviceAction);
         this.connectedFlag.addKeyedTransaction("EVT_DISCONNECTING", null, this.disconnectingFlag, null, null);
         this.connectedFlag.addKeyedTransaction("EVT_DISCONNECTED", null, disconnectJunction, null, null);
         // These have no target state, so CONNECTED handles them in place whatever substate is
         // active.
         this.connectedFlag.addKeyedTransaction("EVT_ON_STREAM_SUCCESS", null, null, this.onStreamingCallback, null);
         this.connectedFlag.addKeyedTransaction("EVT_WL_COM_RES", null, null, this.onWlReceiveCallback, null);
         this.connectedFlag.addKeyedTransaction("EVT_SYS_COM_RES", null, null, this.onSysReceiveCallback, null);
         this.disconnectingFlag.addKeyedTransaction("EVT_DISCONNECTED", null, disconnectJunction, null, null);
         disconnectJunction.addTransaction(null, this.disconnectedFlag, null, null);
         communication.addTransaction(null, finishCommunication, null, null);
         // Every error event and CMD_DISCONNECT takes the session to FINISH_COMMUNICATION, so
         // access-end and disconnect handling still run after a failure.
         communication.addKeyedTransaction("CMD_DISCONNECT", null, finishCommunication, this.disconnectAction, null);
         communication.addKeyedTransaction("INNER_EVT_COMMUNICATE_ERROR", null, finishCommunication, this.onResultCallback, null);
         communication.addKeyedTransaction("INNER_EVT_WL_COM_RES_ERROR", null, finishCommunication, this.onResultCallback, null);
         communication.addKeyedTransaction("INNER_EVT_SYS_COM_RES_ERROR", null, finishCommunication, this.onResultCallback, null);
         communication.addKeyedTransaction("EVT_DEVICE_DETAILS_ERROR", null, finishCommunication, this.onResultCallback, null);
         // Unlike clearAll, this loop back to COMMUNICATION increments errorCount, so the count
         // grows across repeated cycles until initDefaults resets it.
         finishCommunication.addTransaction(null, communication, this.incrementErrorCountAction, null);
         // CMD_DISCONNECT is acted on here only when commandsEmptyCheck passes.
         finishCommunication.addKeyedTransaction("CMD_DISCONNECT", this.commandsEmptyCheck, null, this.disconnectAction, null);
         waitingRequest.addKeyedTransaction("CMD_GET_SERIAL_ID", null, checkingMemoryMap, this.loadSettingsAction, null);
         waitingRequest.addKeyedTransaction("CMD_GET_DEVICE_SETTING", null, checkingMemoryMap, this.getDeviceSettingCallback, null);
         waitingRequest.addKeyedTransaction("CMD_READ_MEASUREMENT", null, checkingMemoryMap, this.readMeasurementRequestAction, null);
         waitingRequest.addKeyedTransaction("CMD_SET_DEVICE_SETTING", null, checkingMemoryMap, this.settingsCallbackListener, null);
         waitingRequest.addKeyedTransaction("CMD_SET_NOTIFY_SETTING", null, settingNotifySetting, this.storeTaskCommandAction, null);
         waitingRequest.addKeyedTransaction("CMD_SEND_TASK_COMMAND", null, sendingTaskCommand, this.receiveTaskCommandAction, null);
         waitingRequest.addKeyedTransaction("CMD_SET_DEVICE_PARAMETER", null, null, this.setDeviceIdListener, null);
         checkingMemoryMap.addTransaction(null, gettingSerialId, null, null);
         gettingSerialId.addTransaction(null, branchOnGetSerialId, null, null);
         gettingSerialId.addKeyedTransaction("INNER_EVT_IGNORE_ERROR", null, waitingRequest, this.ignoreErrorListener, null);
         // The registered callback decides how far the chain runs. A string callback stops after
         // the serial id, a bundle callback stops after the device setting, and a plain callback
         // stops after the measurement read in KEEPING_ALIVE. With none of them, the chain goes on
         // to writing the device setting.
         branchOnGetSerialId.addBranch(this.cmdDPresent, waitingRequest, this.serialIdResultAction, null, gettingDeviceSetting, null, null);
         // A block length change from any of these three states sends the request back through
         // JOIN_CHANGE_WL_BLOCK_LENGTH to CHECKING_MEMORY_MAP. The chain then restarts from the
         // serial id.
         gettingDeviceSetting.addKeyedTransaction("INNER_EVT_WL_BLOCK_LENGTH_CHANGED", null, joinChangeBlockLength, null, null);
         gettingDeviceSetting.addTransaction(null, branchOnGetDeviceSetting, null, null);
         branchOnGetDeviceSetting.addBranch(this.cmdCPresent, waitingRequest, this.deviceSettingResultAction, null, readingMeasurement, null, null);
         readingMeasurement.addTransaction(null, branchOnFinishReadMeasurement, null, null);
         readingMeasurement.addKeyedTransaction("INNER_EVT_WL_BLOCK_LENGTH_CHANGED", null, joinChangeBlockLength, null, null);
         branchOnFinishReadMeasurement.addBranch(this.cmdEPresent, keepingAlive, this.finishReadAction, null, settingDeviceSetting, null, null);
         settingDeviceSetting.addTransaction(null, endCommunication, null, null);
         settingDeviceSetting.addKeyedTransaction("INNER_EVT_WL_BLOCK_LENGTH_CHANGED", null, joinChangeBlockLength, null, null);
         settingNotifySetting.addTransaction(null, waitingRequest, this.notifyCallbackTask, null);
         sendingTaskCommand.addTransaction(null, waitingRequest, this.parseTask, null);
         joinChangeBlockLength.addTransaction(null, checkingMemoryMap, this.vitalDataAction, null);
         // Finishing runs in order: the BLE access-end value if accessEndPending is set, then the
         // access end if commandBytes is set, then the keep-connection decision.
         branchAccessEndBleValue.addBranch(this.accessEndPendingCheck, sendingAccessEndBleValue, null, null, branchAccessEnd, null, null);
         sendingAccessEndBleValue.addKeyedTransaction("INNER_EVT_SYS_COM_RES_SUCCESS", null, null, this.onSysRemoveCallback, null);
         // On an error the result callback runs first and the response is still removed. The state
         // then waits on sysResponseReceived like the success path.
         sendingAccessEndBleValue.addKeyedTransaction("INNER_EVT_SYS_COM_RES_ERROR", null, null, this.onResultCallback, null).withAction(this.onSysRemoveCallback);
         sendingAccessEndBleValue.addTransaction(this.sysResponseReceived, branchAccessEnd, this.notifyCallbackTask, null);
         branchAccessEnd.addBranch(this.hasResponseData, sendingAccessEnd, null, null, branchKeepConnection, null, null);
         sendingAccessEnd.addKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.onWlRemoveCallback, null);
         sendingAccessEnd.addKeyedTransaction("INNER_EVT_WL_COM_RES_ERROR", null, null, this.onResultCallback, null).withAction(this.onWlRemoveCallback);
         sendingAccessEnd.addTransaction(this.wlResponseReceived, branchKeepConnection, null, null);
         // When commandsEmptyCheck passes, finishing ends here. Otherwise CANCELING disconnects
         // the device after disconnectDelay.
         branchKeepConnection.addBranch(this.commandsEmptyCheck, endFinishCommunication, null, null, canceling, null, null);
         // If lastError is already non-empty, the access start and id lookup are skipped.
         branchGetSerialId.addBranch(this.deviceNamePresent, endGettingSerialId, null, null, sendingAccessStart, null, null);
         // Response events have no target state. The state moves on only through the guarded
         // completion transition once wlResponseReceived holds, and the other WL and SYS steps
         // below follow the same pattern.
         sendingAccessStart.addKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.cancelDelay, null).withAction(this.onWlRemoveCallback);
         sendingAccessStart.addTransaction(this.wlResponseReceived, branchSupportWlid, null, null);
         branchSupportWlid.addBranch(this.wlIdCheck, checkingProductIndex, null, null, gettingDeviceId, null, null);
         // Both id paths stay in their state until lastError becomes non-empty. Since clearAll
         // sets it to null, each new communication cycle has to fill it again.
         checkingProductIndex.addTransaction(this.deviceNamePresent, endGettingSerialId, null, null);
         gettingDeviceId.addKeyedTransaction("EVT_DEVICE_DETAILS_SUCCESS", null, null, this.setDeviceIdListener2, null);
         gettingDeviceId.addTransaction(this.deviceNamePresent, endGettingSerialId, null, null);
         // When pendingBundle already holds entries, the read index is not read again.
         branchDeviceSetting.addBranch(this.hasSettings, endGettingDeviceSetting, null, null, readingReadIndex, null, null);
         readingReadIndex.addKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.storeReadIndexListener, null).withAction(this.onWlRemoveCallback);
         readingReadIndex.addTransaction(this.wlResponseReceived, parsingReadIndex, null, null);
         // READING_READ_INDEX empties pendingBundle, so PARSING_READ_INDEX waits until parsing has
         // put at least one entry back.
         parsingReadIndex.addTransaction(this.hasSettings, endGettingDeviceSetting, null, null);
         branchReadMeasurement.addBranch(this.cmdEPresent, branchHasUnsentUserId, this.setupCallback2, null, endReadingMeasurement, null, null);
         // READING_USER_MEASUREMENT returns here unconditionally, so this loop ends only when
         // pendingIdsA is empty.
         branchHasUnsentUserId.addBranch(this.hasPendingIds, readingUserMeasurement, null, null, waitParseMeasurement, null, null);
         readingUserMeasurement.addTransaction(null, branchHasUnsentUserId, null, null);
         waitParseMeasurement.addKeyedTransaction("INNER_EVT_FINISH_MEASUREMENT", null, endReadingMeasurement, null, null);
         writingWriteIndex.addKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.onWlRemoveCallback, null);
         writingWriteIndex.addTransaction(this.wlResponseReceived, branchGetDeviceDetails, null, null);
         // The device details are fetched only when the capabilities report firmware update
         // support. Otherwise the write index is parsed straight away.
         branchGetDeviceDetails.addBranch(this.firmwareUpdateCheck, gettingDeviceDetails, null, null, parsingWriteIndex, null, null);
         gettingDeviceDetails.addKeyedTransaction("EVT_DEVICE_DETAILS_SUCCESS", null, parsingWriteIndex, null, null);
         parsingWriteIndex.addTransaction(null, endSettingDeviceSetting, null, null);
         startNotifySetting.addKeyedTransaction("INNER_EVT_SYS_COM_RES_SUCCESS", null, null, this.onSysRemoveCallback, null);
         startNotifySetting.addTransaction(this.sysResponseReceived, writingNotifySetting, null, null);
         writingNotifySetting.addKeyedTransaction("INNER_EVT_SYS_COM_RES_SUCCESS", null, null, this.onSysRemoveCallback, null);
         writingNotifySetting.addTransaction(this.sysResponseReceived, endNotifySetting, null, null);
         endNotifySetting.addKeyedTransaction("INNER_EVT_SYS_COM_RES_SUCCESS", null, null, this.onSysRemoveCallback, null);
         endNotifySetting.addTransaction(this.sysResponseReceived, endSettingNotifySetting, null, null);
         // An ignored error also ends the task command and removes the response, like a success
         // does.
         sendingSingleTaskCommand.addKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, endSendingTaskCommand, this.onWlRemoveCallback, null);
         sendingSingleTaskCommand.addKeyedTransaction("INNER_EVT_IGNORE_ERROR", null, endSendingTaskCommand, this.onWlRemoveCallback, null);
         makingMeasurementCommands.addTransaction(null, readingMeasurementIndex, null, null);
         // The response is consumed by readIndexTask and parseTaskAction before
         // onWlRemoveCallback, which is attached last.
         Transaction indexReceived = readingMeasurementIndex.addKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.readIndexTask, null);
         indexReceived.withAction(this.parseTaskAction);
         indexReceived.withAction(this.onWlRemoveCallback);
         readingMeasurementIndex.addTransaction(this.wlResponseReceived, branchHasUnsentIndex, null, null);
         branchHasUnsentIndex.addBranch(this.hasUnsentIndex, makingMeasurementCommands, null, null, endReadingUserMeasurement, null, null);
         // The same provider feeds both timing arguments of the keep-alive timeout.
         keepingAlive.addTimedTransaction(null, null, this.keepAliveTimeoutAction, this.getCancelDelay, this.getCancelDelay, this.timeoutCallback, "TIMEOUT_KEEP_ALIVE");
         canceling.addTimedTransaction(null, null, this.disconnectDeviceAction, this.disconnectDelay, null, this.timeoutCallback, "TIMEOUT_DELAY_DISCONNECT");
         // This is called only after every state and transition has been added.
         this.connectionCallbackR.startThread();
      }

      return this.connectionCallbackR;
   }

   /**
    * Resets device-level configuration and errorCount. The per-request fields are reset separately
    * by clearAll.
    */
   public final void initDefaults() {
      this.deviceSettings = createDefaultSettings();
      this.settings = createDefaultCapabilities();
      this.extras = new Bundle();
      this.connectionMode = AdvertisingPattern.PATTERN_0;
      this.transferMode = ConnectionPattern.PATTERN_0;
      this.pendingTag = null;
      this.connectState2 = 0;
      this.errorCount = 0;
   }

   /**
    * Puts every per-request field back to its default at the start of COMMUNICATION. The guards
    * read these fields, so after this call all of them return false. Several fields get empty
    * arrays or bundles rather than null, so later code can read them without a null check.
    */
   public final void clearAll() {
      this.pendingCommands = new ArrayList();
      this.pendingResponses = new ArrayList();
      this.commandBytes = null;
      this.lastError = null;
      this.enabled = true;
      this.pending = false;
      this.responseBytes = new byte[0];
      this.pendingBundle = new Bundle();
      this.checksumData = new byte[0];
      this.lastRequestBundle = new Bundle();
      this.active = true;
      this.resultCallback = null;
      this.callbackValue = null;
      this.timestamp = 0L;
      this.cachedBundle = new Bundle();
      this.sentListField = null;
      this.sentCommands = new ArrayList();
      this.savedBundle = null;
      this.ready = true;
      this.pendingIdsA = new ArrayList();
      this.failedIds = new ArrayList();
      this.readCommands = new ArrayList();
      this.currentIndex = 0;
      this.resultBundle = new Bundle();
      this.backupSettings = new Bundle();
      this.startTime = null;
      // Keeps BRANCH_ACCESS_END_BLE_VALUE from sending the access-end value unless a later step
      // sets this flag again.
      this.accessEndPending = false;
      this.callbacks = null;
      this.resultList = new ArrayList();
      this.attempts = 0;
      this.outgoingBytes = null;
      this.stringCallback = null;
      this.bundleCallback = null;
      this.callback = null;
      this.errorCallback = null;
      this.vitalDataCallback = null;
      this.pendingState = null;
      this.statusValue = BinaryUtils.fromInt(0);
      // Undoes the flag that disconnectAction sets.
      this.isTracking = false;
   }
}
