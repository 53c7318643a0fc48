// Engine sound model: turns speed and acceleration into rpm, gear and load, and drives Web Audio
// nodes from the payload's sample layers, or from oscillators when the source is "synth".
function MaodouEngine(context, config, buffers) {
  this.context = context;
  this.config = config;
  this.buffers = buffers;
  this.gear = 0;
  this.rpm = config.engine.idleRpm;
  this.load = "idle";
  this.shiftUntil = 0;
  this.output = context.createGain();
  this.output.gain.value = config.mix.masterGain;
  this.filter = context.createBiquadFilter();
  this.filter.type = "lowpass";
  this.filter.frequency.value = config.mix.lowpassMaxHz;
  this.output.connect(this.filter);
  this.filter.connect(context.destination);
  this.voices = [];
  if (config.source === "samples") {
    config.layers.forEach((layer) => {
      const source = context.createBufferSource();
      source.buffer = buffers[layer.file];
      source.loop = true;
      this.voices.push(this.voice(source, { layer: layer }));
    });
  } else {
    const synth = config.synth || {};
    const level = (value, fallback) => (value === undefined ? fallback : value);
    [["sawtooth", 1, level(synth.body, 1)], ["square", 0.5, level(synth.rasp, 0.5)], ["sine", 4, level(synth.whine, 0.2)]]
      .forEach(([type, multiple, amount]) => {
        const source = context.createOscillator();
        source.type = type;
        this.voices.push(this.voice(source, { multiple: multiple, amount: amount }));
      });
  }
}

MaodouEngine.prototype.voice = function (source, fields) {
  const gain = this.context.createGain();
  gain.gain.value = 0;
  source.connect(gain);
  gain.connect(this.output);
  source.start();
  return Object.assign({ source: source, gain: gain }, fields);
};

MaodouEngine.prototype.gearRpm = function (speedKph, gear) {
  const box = this.config.gearbox;
  return speedKph / 3.6 / box.tireCircumferenceM * 60 * box.ratios[gear] * box.finalDrive;
};

MaodouEngine.prototype.update = function (input) {
  const engine = this.config.engine, box = this.config.gearbox, mix = this.config.mix;
  const now = this.context.currentTime;
  const speed = input.speedKph || 0;
  const acceleration = input.fresh && typeof input.acceleration === "number" ? input.acceleration : 0;
  const upshift = acceleration < 0.3 && box.cruiseUpshiftRpm !== undefined ? box.cruiseUpshiftRpm : box.upshiftRpm;
  const previous = this.gear;
  while (this.gear < box.ratios.length - 1 && this.gearRpm(speed, this.gear) > upshift) this.gear++;
  while (this.gear > 0 && this.gearRpm(speed, this.gear) < box.downshiftRpm) this.gear--;
  if (this.gear !== previous) {
    this.shiftUntil = now + box.shiftTimeMs / 1000;
    this.playShift();
  }
  const floor = this.gear === 0 && acceleration > 0.5 ? box.launchRpm : engine.idleRpm;
  this.rpm = Math.min(engine.limiterRpm, Math.max(floor, this.gearRpm(speed, this.gear)));
  this.load = speed < 1 && Math.abs(acceleration) < 0.2 ? "idle" : acceleration < -0.2 ? "off" : "on";
  const position = (this.rpm - engine.idleRpm) / Math.max(engine.limiterRpm - engine.idleRpm, 1);
  this.filter.frequency.setTargetAtTime(mix.lowpassMinHz + (mix.lowpassMaxHz - mix.lowpassMinHz) * position, now, 0.05);
  const level = (this.load === "off" ? mix.overrunGain : 1) * (now < this.shiftUntil ? 0.5 : 1);
  if (this.config.source === "samples") this.mixLayers(level, now);
  else this.mixSynth(level, now);
};

// Crossfades the two layers of the current load whose rpm brackets the engine rpm.
MaodouEngine.prototype.mixLayers = function (level, now) {
  let active = this.voices.filter((voice) => voice.layer.load === this.load);
  if (active.length === 0) active = this.voices.filter((voice) => voice.layer.load === "on");
  active.sort((a, b) => a.layer.rpm - b.layer.rpm);
  let below = active[0], above = active[active.length - 1];
  active.forEach((voice) => {
    if (voice.layer.rpm <= this.rpm) below = voice;
    if (voice.layer.rpm >= this.rpm && above.layer.rpm >= voice.layer.rpm) above = voice;
  });
  const span = above.layer.rpm - below.layer.rpm;
  const upper = span > 0 ? (this.rpm - below.layer.rpm) / span : 1;
  this.voices.forEach((voice) => {
    let weight = 0;
    if (voice === above) weight += upper;
    if (voice === below) weight += 1 - upper;
    const gain = voice.layer.gain === undefined ? 1 : voice.layer.gain;
    voice.gain.gain.setTargetAtTime(weight * gain * level, now, 0.03);
    voice.source.playbackRate.setTargetAtTime(this.rpm / voice.layer.rpm, now, 0.03);
  });
};

MaodouEngine.prototype.mixSynth = function (level, now) {
  const firing = this.rpm / 60 * Math.max(this.config.engine.cylinders, 1) / 2;
  const idle = this.load === "idle" ? 0.5 : 1;
  this.voices.forEach((voice) => {
    voice.source.frequency.setTargetAtTime(firing * voice.multiple, now, 0.03);
    voice.gain.gain.setTargetAtTime(0.2 * voice.amount * level * idle, now, 0.03);
  });
};

MaodouEngine.prototype.playShift = function () {
  const sound = this.config.shiftSound;
  if (!sound || !this.buffers[sound.file]) return;
  const source = this.context.createBufferSource();
  source.buffer = this.buffers[sound.file];
  const gain = this.context.createGain();
  gain.gain.value = sound.gain;
  source.connect(gain);
  gain.connect(this.output);
  source.start();
};

MaodouEngine.prototype.stop = function () {
  this.voices.forEach((voice) => {
    try { voice.source.stop(); } catch (error) { /* already stopped */ }
  });
  this.context.close();
};
