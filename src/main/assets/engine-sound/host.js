// Loads payload.json, decodes its WAV files and exposes window.MaodouSound to the app. Every
// message goes back through the MaodouAudio bridge as JSON.
(function () {
  let engine = null;
  let updates = 0;
  function report(message) {
    try { MaodouAudio.event(JSON.stringify(message)); } catch (error) { /* bridge gone */ }
  }
  function bytes(base64) {
    const text = atob(base64);
    const array = new Uint8Array(text.length);
    for (let i = 0; i < text.length; i++) array[i] = text.charCodeAt(i);
    return array.buffer;
  }
  async function start() {
    const payload = await (await fetch("payload.json")).json();
    const context = new (window.AudioContext || window.webkitAudioContext)();
    const buffers = {};
    for (const name of Object.keys(payload.files || {})) {
      buffers[name] = await context.decodeAudioData(bytes(payload.files[name]));
    }
    engine = new MaodouEngine(context, payload.config, buffers);
    if (context.state === "suspended") context.resume();
    report({ type: "ready" });
  }
  window.MaodouSound = {
    receive: function (input) {
      if (!engine) return;
      engine.update(input);
      if (++updates % 20 === 0) {
        report({ type: "diagnostics", rpm: Math.round(engine.rpm), gear: engine.gear + 1, load: engine.load });
      }
    },
    stop: function () {
      if (engine) engine.stop();
      engine = null;
    }
  };
  start().catch(function (error) {
    report({ type: "error", message: String((error && error.message) || error) });
  });
})();
