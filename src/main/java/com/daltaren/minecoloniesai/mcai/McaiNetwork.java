/*
 * Registers the mod's custom network payloads, tying each payload type to its stream codec and to
 * the handler that runs when it arrives. The loader calls register during mod loading through the
 * mod event bus. Each call opens a registrar under protocol version "1" and binds one payload.
 * Server-bound payloads go straight to static methods on per-feature service classes, while
 * client-bound payloads are forwarded to McaiClientNetworking. Most features follow one shape: one
 * or more server-bound requests or edits handled by one service, then one client-bound result
 * type.
 */
package com.daltaren.minecoloniesai.mcai;

import com.daltaren.minecoloniesai.mcai.client.McaiClientNetworking;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The MOD bus is needed because RegisterPayloadHandlersEvent is posted on the mod event bus. On
 * the game bus register would never run, and none of these payloads would be registered.
 */
@EventBusSubscriber(modid = "minecoloniesai", bus = EventBusSubscriber.Bus.MOD)
public final class McaiNetwork
{
    /**
     * The class is never instantiated. The subscriber annotation finds the static handler without
     * needing an instance.
     */
    private McaiNetwork()
    {
    }

    // Client handlers are wrapped in lambdas so the client class is only touched when a packet arrives.
    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event)
    {
        // Each call builds a fresh registrar for version "1", which is the protocol version
        // checked against the other side. Changing the string on a single line moves only that
        // payload to a different version. OpenMcaiScreenPayload has no server-bound partner in
        // this method, so it only travels from server to client.
        event.registrar("1")
                .playToClient(OpenMcaiScreenPayload.TYPE, OpenMcaiScreenPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleOpen(payload, context));
        // Server-bound handlers are static method references with the (payload, context) shape the
        // registrar expects. This request and McaiCitizenListPayload just below form the first
        // request/result pair.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenListPayload.TYPE, RequestMcaiCitizenListPayload.STREAM_CODEC, McaiCitizenListService::handle);
        event.registrar("1")
                .playToClient(McaiCitizenListPayload.TYPE, McaiCitizenListPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleCitizenList(payload, context));
        // Renaming has a set payload and a result type but no read request, unlike the gender,
        // voice and personality groups that follow.
        event.registrar("1")
                .playToServer(SetMcaiCitizenNamePayload.TYPE, SetMcaiCitizenNamePayload.STREAM_CODEC, McaiCitizenNameService::handle);
        event.registrar("1")
                .playToClient(McaiCitizenNameResultPayload.TYPE, McaiCitizenNameResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleNameResult(payload, context));
        // The read and write payloads for gender enter McaiCitizenGenderService through separate
        // methods and share the single result type registered at McaiCitizenGenderResultPayload.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenGenderPayload.TYPE, RequestMcaiCitizenGenderPayload.STREAM_CODEC, McaiCitizenGenderService::handleRequest);
        event.registrar("1")
                .playToServer(SetMcaiCitizenGenderPayload.TYPE, SetMcaiCitizenGenderPayload.STREAM_CODEC, McaiCitizenGenderService::handleSet);
        event.registrar("1")
                .playToClient(McaiCitizenGenderResultPayload.TYPE, McaiCitizenGenderResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleCitizenGenderResult(payload, context));
        // The voice group has five server-bound payloads, all sent to McaiCitizenVoiceService:
        // per-citizen request and set, assigning a reference voice, listing reference voices, and
        // reloading them. There are two client-bound types, one for the reference-voice list and
        // one for a citizen's voice.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenVoicePayload.TYPE, RequestMcaiCitizenVoicePayload.STREAM_CODEC, McaiCitizenVoiceService::handleRequest);
        event.registrar("1")
                .playToServer(SetMcaiCitizenVoicePayload.TYPE, SetMcaiCitizenVoicePayload.STREAM_CODEC, McaiCitizenVoiceService::handleSet);
        event.registrar("1")
                .playToServer(SetMcaiCitizenReferenceVoicePayload.TYPE, SetMcaiCitizenReferenceVoicePayload.STREAM_CODEC, McaiCitizenVoiceService::handleSetReferenceVoice);
        event.registrar("1")
                .playToServer(RequestMcaiReferenceVoicesPayload.TYPE, RequestMcaiReferenceVoicesPayload.STREAM_CODEC, McaiCitizenVoiceService::handleReferenceVoicesRequest);
        // Reload carries a payload and codec like every other type. A payload with no fields still
        // needs a registered TYPE and STREAM_CODEC to be sent.
        event.registrar("1")
                .playToServer(ReloadMcaiReferenceVoicesPayload.TYPE, ReloadMcaiReferenceVoicesPayload.STREAM_CODEC, McaiCitizenVoiceService::handleReloadReferenceVoices);
        event.registrar("1")
                .playToClient(McaiReferenceVoicesResultPayload.TYPE, McaiReferenceVoicesResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleReferenceVoicesResult(payload, context));
        event.registrar("1")
                .playToClient(McaiCitizenVoiceResultPayload.TYPE, McaiCitizenVoiceResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleVoiceResult(payload, context));
        // Personality uses the same request, set and shared result layout as gender.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenPersonalityPayload.TYPE, RequestMcaiCitizenPersonalityPayload.STREAM_CODEC, McaiCitizenPersonalityService::handleRequest);
        event.registrar("1")
                .playToServer(SetMcaiCitizenPersonalityPayload.TYPE, SetMcaiCitizenPersonalityPayload.STREAM_CODEC, McaiCitizenPersonalityService::handleSet);
        event.registrar("1")
                .playToClient(McaiCitizenPersonalityResultPayload.TYPE, McaiCitizenPersonalityResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handlePersonalityResult(payload, context));
        // Force values repeat the request, set and result layout, each with its own service
        // method.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenForceValuesPayload.TYPE, RequestMcaiCitizenForceValuesPayload.STREAM_CODEC, McaiCitizenForceValuesService::handleRequest);
        event.registrar("1")
                .playToServer(SetMcaiCitizenForceValuesPayload.TYPE, SetMcaiCitizenForceValuesPayload.STREAM_CODEC, McaiCitizenForceValuesService::handleSet);
        event.registrar("1")
                .playToClient(McaiCitizenForceValuesResultPayload.TYPE, McaiCitizenForceValuesResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleForceValuesResult(payload, context));
        // Memories have four server-bound operations (request, add, delete one, clear all), all
        // handled by McaiCitizenMemoriesService, and one result type registered after them.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenMemoriesPayload.TYPE, RequestMcaiCitizenMemoriesPayload.STREAM_CODEC, McaiCitizenMemoriesService::handleRequest);
        event.registrar("1")
                .playToServer(AddMcaiCitizenMemoryPayload.TYPE, AddMcaiCitizenMemoryPayload.STREAM_CODEC, McaiCitizenMemoriesService::handleAdd);
        event.registrar("1")
                .playToServer(DeleteMcaiCitizenMemoryPayload.TYPE, DeleteMcaiCitizenMemoryPayload.STREAM_CODEC, McaiCitizenMemoriesService::handleDelete);
        event.registrar("1")
                .playToServer(ClearMcaiCitizenMemoriesPayload.TYPE, ClearMcaiCitizenMemoriesPayload.STREAM_CODEC, McaiCitizenMemoriesService::handleClear);
        event.registrar("1")
                .playToClient(McaiCitizenMemoriesResultPayload.TYPE, McaiCitizenMemoriesResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleMemoriesResult(payload, context));
        // Relationships mirror the memories group, except that a single entry is changed with a
        // set payload instead of an add payload.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenRelationshipsPayload.TYPE, RequestMcaiCitizenRelationshipsPayload.STREAM_CODEC, McaiCitizenRelationshipsService::handleRequest);
        event.registrar("1")
                .playToServer(SetMcaiCitizenRelationshipPayload.TYPE, SetMcaiCitizenRelationshipPayload.STREAM_CODEC, McaiCitizenRelationshipsService::handleSet);
        event.registrar("1")
                .playToServer(DeleteMcaiCitizenRelationshipPayload.TYPE, DeleteMcaiCitizenRelationshipPayload.STREAM_CODEC, McaiCitizenRelationshipsService::handleDelete);
        event.registrar("1")
                .playToServer(ClearMcaiCitizenRelationshipsPayload.TYPE, ClearMcaiCitizenRelationshipsPayload.STREAM_CODEC, McaiCitizenRelationshipsService::handleClear);
        event.registrar("1")
                .playToClient(McaiCitizenRelationshipsResultPayload.TYPE, McaiCitizenRelationshipsResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleRelationshipsResult(payload, context));
        // Colony settings have one read request and three setters (animalese, social, critter),
        // all sharing McaiColonySettingsResultPayload. SetMcaiColonySocialPayload belongs to this
        // settings service. McaiColonySocialService below only receives a read request.
        event.registrar("1")
                .playToServer(RequestMcaiColonySettingsPayload.TYPE, RequestMcaiColonySettingsPayload.STREAM_CODEC, McaiColonySettingsService::handleRequest);
        event.registrar("1")
                .playToServer(SetMcaiColonyAnimalesePayload.TYPE, SetMcaiColonyAnimalesePayload.STREAM_CODEC, McaiColonySettingsService::handleSetAnimalese);
        event.registrar("1")
                .playToServer(SetMcaiColonySocialPayload.TYPE, SetMcaiColonySocialPayload.STREAM_CODEC, McaiColonySettingsService::handleSetSocial);
        event.registrar("1")
                .playToServer(SetMcaiColonyCritterPayload.TYPE, SetMcaiColonyCritterPayload.STREAM_CODEC, McaiColonySettingsService::handleSetCritter);
        event.registrar("1")
                .playToClient(McaiColonySettingsResultPayload.TYPE, McaiColonySettingsResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleColonySettingsResult(payload, context));
        // Colony social and colony intelligence are read-only: each has a single request and a
        // single result.
        event.registrar("1")
                .playToServer(RequestMcaiColonySocialPayload.TYPE, RequestMcaiColonySocialPayload.STREAM_CODEC, McaiColonySocialService::handleRequest);
        event.registrar("1")
                .playToClient(McaiColonySocialResultPayload.TYPE, McaiColonySocialResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleColonySocialResult(payload, context));
        event.registrar("1")
                .playToServer(RequestMcaiColonyIntelligencePayload.TYPE, RequestMcaiColonyIntelligencePayload.STREAM_CODEC, McaiColonyIntelligenceService::handleRequest);
        event.registrar("1")
                .playToClient(McaiColonyIntelligenceResultPayload.TYPE, McaiColonyIntelligenceResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleColonyIntelligenceResult(payload, context));
        // The critter sync is client-bound with no request registered for it, so it is pushed by
        // the server rather than sent as a reply.
        event.registrar("1")
                .playToClient(SyncMcaiColonyCritterPayload.TYPE, SyncMcaiColonyCritterPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleColonyCritterSync(payload, context));
        // Citizen status is another read-only request and result pair.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenStatusPayload.TYPE, RequestMcaiCitizenStatusPayload.STREAM_CODEC, McaiCitizenStatusService::handleRequest);
        event.registrar("1")
                .playToClient(McaiCitizenStatusResultPayload.TYPE, McaiCitizenStatusResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleCitizenStatusResult(payload, context));
        // The debug service has two entry points, a status request and an action. Each is answered
        // by its own client-bound type, so the client can tell a status refresh from the outcome
        // of an action.
        event.registrar("1")
                .playToServer(RequestMcaiDebugPayload.TYPE, RequestMcaiDebugPayload.STREAM_CODEC, McaiDebugService::handleRequest);
        event.registrar("1")
                .playToClient(McaiDebugStatusResultPayload.TYPE, McaiDebugStatusResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleDebugStatusResult(payload, context));
        event.registrar("1")
                .playToServer(McaiDebugActionPayload.TYPE, McaiDebugActionPayload.STREAM_CODEC, McaiDebugService::handleAction);
        event.registrar("1")
                .playToClient(McaiDebugActionResultPayload.TYPE, McaiDebugActionResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleDebugActionResult(payload, context));
        // AI status is read-only, like citizen status.
        event.registrar("1")
                .playToServer(RequestMcaiAiStatusPayload.TYPE, RequestMcaiAiStatusPayload.STREAM_CODEC, McaiAiStatusService::handleRequest);
        event.registrar("1")
                .playToClient(McaiAiStatusResultPayload.TYPE, McaiAiStatusResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleAiStatusResult(payload, context));
        // Voice status follows the debug layout: a status request and a test request, both on
        // McaiVoiceStatusService, each with its own result type.
        event.registrar("1")
                .playToServer(RequestMcaiVoiceStatusPayload.TYPE, RequestMcaiVoiceStatusPayload.STREAM_CODEC, McaiVoiceStatusService::handleStatusRequest);
        event.registrar("1")
                .playToClient(McaiVoiceStatusResultPayload.TYPE, McaiVoiceStatusResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleVoiceStatusResult(payload, context));
        event.registrar("1")
                .playToServer(McaiVoiceTestPayload.TYPE, McaiVoiceTestPayload.STREAM_CODEC, McaiVoiceStatusService::handleTest);
        event.registrar("1")
                .playToClient(McaiVoiceTestResultPayload.TYPE, McaiVoiceTestResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleVoiceTestResult(payload, context));
        // Settings status is a plain read-only request and result pair.
        event.registrar("1")
                .playToServer(RequestMcaiSettingsStatusPayload.TYPE, RequestMcaiSettingsStatusPayload.STREAM_CODEC, McaiSettingsStatusService::handleRequest);
        event.registrar("1")
                .playToClient(McaiSettingsStatusResultPayload.TYPE, McaiSettingsStatusResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleSettingsStatusResult(payload, context));
        // Skins span three services. This one covers the selected skin (request, set, result). The
        // next covers uploading image data, and the third covers sending skin bytes back to
        // clients.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenSkinPayload.TYPE, RequestMcaiCitizenSkinPayload.STREAM_CODEC, McaiCitizenSkinService::handleRequest);
        event.registrar("1")
                .playToServer(SetMcaiCitizenSkinPayload.TYPE, SetMcaiCitizenSkinPayload.STREAM_CODEC, McaiCitizenSkinService::handleSet);
        event.registrar("1")
                .playToClient(McaiCitizenSkinResultPayload.TYPE, McaiCitizenSkinResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleCitizenSkinResult(payload, context));
        event.registrar("1")
                .playToServer(UploadMcaiCitizenSkinPayload.TYPE, UploadMcaiCitizenSkinPayload.STREAM_CODEC, McaiCitizenSkinUploadService::handleUpload);
        event.registrar("1")
                .playToClient(McaiCitizenSkinUploadResultPayload.TYPE, McaiCitizenSkinUploadResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleCitizenSkinUploadResult(payload, context));
        // The client asks for skin bytes with this request, and McaiCitizenSkinBytesPayload
        // carries them back. That keeps image data out of the smaller skin result payload.
        event.registrar("1")
                .playToServer(RequestMcaiCitizenSkinBytesPayload.TYPE, RequestMcaiCitizenSkinBytesPayload.STREAM_CODEC, McaiCitizenSkinBytesService::handleRequest);
        event.registrar("1")
                .playToClient(McaiCitizenSkinBytesPayload.TYPE, McaiCitizenSkinBytesPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleCitizenSkinBytes(payload, context));
        // Invalidation is client-bound with no matching request, so the server can tell clients to
        // drop skin data they already hold.
        event.registrar("1")
                .playToClient(McaiCitizenSkinInvalidatePayload.TYPE, McaiCitizenSkinInvalidatePayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleCitizenSkinInvalidate(payload, context));
        // The player-name setup screen is opened from the server side. Its read, set and reset
        // payloads all go to McaiPlayerNameService and share the McaiPlayerNameResultPayload
        // registered last.
        event.registrar("1")
                .playToClient(OpenMcaiPlayerNameSetupPayload.TYPE, OpenMcaiPlayerNameSetupPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handleOpenPlayerNameSetup(payload, context));
        event.registrar("1")
                .playToServer(RequestMcaiPlayerNamePayload.TYPE, RequestMcaiPlayerNamePayload.STREAM_CODEC, McaiPlayerNameService::handleRequest);
        event.registrar("1")
                .playToServer(SetMcaiPlayerNamePayload.TYPE, SetMcaiPlayerNamePayload.STREAM_CODEC, McaiPlayerNameService::handleSet);
        event.registrar("1")
                .playToServer(ResetMcaiPlayerNamePayload.TYPE, ResetMcaiPlayerNamePayload.STREAM_CODEC, McaiPlayerNameService::handleReset);
        event.registrar("1")
                .playToClient(McaiPlayerNameResultPayload.TYPE, McaiPlayerNameResultPayload.STREAM_CODEC, (payload, context) -> McaiClientNetworking.handlePlayerNameResult(payload, context));
    }
}
